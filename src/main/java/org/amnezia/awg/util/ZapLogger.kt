/*
 * Keeps an in-memory log of up to 1000 JSON lines and pushes each new line to registered
 * listeners. log builds each entry from level, timestamp, caller and message plus non-null extra
 * fields. clear empties the buffer without notifying listeners.
 */
package org.amnezia.awg.util

import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList

object ZapLogger {
    val logLines = CopyOnWriteArrayList<String>()
    private const val MAX_LOGS = 1000
    private val gson = Gson()

    interface Listener {
        fun onLogAdded(json: String)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun log(level: String, msg: String, vararg pairs: Pair<String, Any?>) {
        // ts is seconds since the epoch with a millisecond fraction. Extra pairs with the same key
        // overwrite these fields.
        val map = mutableMapOf<String, Any?>(
            "level" to level,
            "ts" to System.currentTimeMillis() / 1000.0,
            "caller" to getCallerClassName(),
            "msg" to msg
        )
        pairs.forEach { (k, v) ->
            if (v != null) map[k] = v // Добавляем только если v не null
        }
        val json = gson.toJson(map)
        logLines.add(json)
        // When the 1001st line lands, the oldest is dropped, keeping the newest 1000.
        if (logLines.size > MAX_LOGS) {
            logLines.removeAt(0)
        }
        // Listeners run synchronously on the logging thread.
        listeners.forEach { it.onLogAdded(json) }
    }

    private fun getCallerClassName(): String {
        val stackTrace = Thread.currentThread().stackTrace
        // Поиск вызывающего класса (пропускаем служебные вызовы)
        for (i in 3 until stackTrace.size) {
            val caller = stackTrace[i].className
            if (caller != ZapLogger::class.java.name && !caller.contains("Thread") && !caller.contains("Method")) {
                return "${caller.substringAfterLast('.')}:${stackTrace[i].lineNumber}"
            }
        }
        return "Unknown"
    }

    fun clear() {
        logLines.clear()
    }
}
