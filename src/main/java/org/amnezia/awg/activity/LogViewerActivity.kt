/*
 * Shows ZapLogger's JSON log lines in a RecyclerView. onCreate copies the existing lines into a
 * local list and then registers a listener that appends new lines on the UI thread. The adapter
 * reads that shared list. At bind time it parses each line as a JSON object and formats the time,
 * level, caller, message and any leftover fields.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.amnezia.awg.R
import org.amnezia.awg.util.ZapLogger

/** Lists ZapLogger's lines, newest last, and follows the ones logged while it is open. */
class LogViewerActivity : AppCompatActivity() {
    private val lines = mutableListOf<String>()
    private lateinit var list: RecyclerView
    private val adapter = LogAdapter()

    private val listener = object : ZapLogger.Listener {
        override fun onLogAdded(json: String) {
            // The list and the adapter are changed only on the UI thread, whichever thread
            // delivers the line.
            runOnUiThread {
                lines += json
                adapter.notifyItemInserted(lines.size - 1)
                list.scrollToPosition(lines.size - 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_viewer_activity)
        setTitle(R.string.log_viewer_title)
        list = findViewById(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Existing lines are copied before subscribing, so later lines arrive only through the
        // listener.
        lines += ZapLogger.logLines
        ZapLogger.addListener(listener)
        if (lines.isNotEmpty()) list.scrollToPosition(lines.size - 1)
    }

    override fun onDestroy() {
        // The listener holds this activity, so it is removed here to stop it updating a destroyed
        // list.
        ZapLogger.removeListener(listener)
        super.onDestroy()
    }

    private class EntryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.log_date)
        val msg: TextView = view.findViewById(R.id.log_msg)
    }

    private inner class LogAdapter : RecyclerView.Adapter<EntryHolder>() {
        /**
         * SimpleDateFormat is not thread-safe; it is used only in onBindViewHolder, which
         * RecyclerView calls on the UI thread.
         */
        private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            EntryHolder(LayoutInflater.from(parent.context).inflate(R.layout.log_viewer_entry, parent, false))

        override fun getItemCount() = lines.size

        /** The time from "ts", then the level, caller and message with any extra pairs. */
        override fun onBindViewHolder(holder: EntryHolder, position: Int) {
            // A line that is not a JSON object, whether from a parse error or another JSON type,
            // is shown raw with an empty date.
            val entry = runCatching { JsonParser.parseString(lines[position]).asJsonObject }.getOrNull()
            if (entry == null) {
                holder.date.text = ""
                holder.msg.text = lines[position]
                return
            }
            // Known fields are removed so that only the rest reach extras. ts is in seconds as a
            // double: 12.5 becomes 12500 ms.
            val ts = entry.remove("ts")?.asDouble
            holder.date.text = ts?.let { time.format(Date((it * 1000).toLong())) }.orEmpty()
            val level = entry.remove("level")?.asString.orEmpty()
            val caller = entry.remove("caller")?.asString.orEmpty()
            val msg = entry.remove("msg")?.asString.orEmpty()
            // Each remaining value prints in its JSON form, so strings keep their quotes, e.g.
            // id="a".
            val extras = entry.entrySet().joinToString(" ") { (key, value) -> "$key=$value" }
            // Empty parts are dropped, so a line holding only msg "hi" shows just hi, and level
            // "info" shows as INFO.
            holder.msg.text = listOf(level.uppercase(Locale.ROOT), caller, msg, extras).filter { it.isNotEmpty() }.joinToString(" ")
        }
    }
}
