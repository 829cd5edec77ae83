/*
 * Logs a line through ZapLogger and opens LogViewerActivity in zap mode under Robolectric. It
 * checks that the list shows the formatted line and that a later log call adds a second row once
 * the main looper runs.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.amnezia.awg.R
import org.amnezia.awg.util.ZapLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LogViewerActivityTest {
    private fun RecyclerView.lineTexts(): List<String> {
        // Measuring and laying out by hand at a fixed 1080x1920 size gives the RecyclerView bound
        // child rows, so childCount and getChildAt reflect what is shown.
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.log_msg).text.toString() }
    }

    @Test
    fun showsTheLoggedLinesAndFollowsNewOnes() {
        // logLines is process-wide and keeps entries between tests, so it is cleared here;
        // otherwise single() would also see earlier lines.
        ZapLogger.logLines.clear()
        ZapLogger.log("info", "tunnel up", "node" to "client1")
        val intent = Intent(RuntimeEnvironment.getApplication(), LogViewerActivity::class.java).putExtra("log_mode", "zap")
        val activity = Robolectric.buildActivity(LogViewerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val first = list.lineTexts().single()
        assertTrue(first, first.startsWith("INFO ") && first.contains("tunnel up") && first.contains("node=\"client1\""))

        ZapLogger.log("warn", "fallback")
        ShadowLooper.idleMainLooper()
        assertEquals(2, list.lineTexts().size)
    }
}
