/*
 * Drives MainActivity under Robolectric and checks three paths through the TunnelListFragment at
 * R.id.list_fragment. First, the first start shows a dialog carrying the registration message.
 * Second, seven clicks on the semaphore start LogViewerActivity in zap mode. Third, choosing
 * Russian in the language picker stores "ru" and brings the activity back in Russian. Each test
 * runs the main looper after setup so that posted work, such as dialogs, has already happened.
 */
package org.amnezia.awg.activity

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.amnezia.awg.R
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.util.ZapLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.screen() =
        supportFragmentManager.findFragmentById(R.id.list_fragment) as TunnelListFragment

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the given string,
     * visiting children in index order; it returns null when nothing matches.
     */
    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    @Test
    fun mainScreenOpensWithItsViewsBoundAndTheFirstStartPrompt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val binding = activity.screen().binding!!
        assertNotNull(binding.tunnelSwitch)
        assertEquals(activity.screen(), binding.fragment)
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(prompt.isShowing)
        assertNotNull(prompt.window!!.decorView.findText(activity.getString(R.string.first_run_reg_msg)))
    }

    @Test
    fun sevenTapsOnTheSemaphoreOpenTheLogViewer() {
        ZapLogger.log("info", "screen opened")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val semaphore = activity.screen().binding!!.llCensorshipSemaphore
        // The first start's VPN consent request is not what this test looks at.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        // Six clicks must start nothing, because the log viewer opens only on the seventh;
        // peekNextStartedActivity therefore stays null until the last click.
        repeat(6) { semaphore.performClick() }
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        semaphore.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LogViewerActivity::class.java.name, started.component!!.className)
        assertEquals("zap", started.getStringExtra("log_mode"))
    }

    @Test
    fun pickingRussianStoresTheLanguageAndRecreatesInIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // The first-start prompt is dismissed if it is shown, so that the next getLatestDialog
        // returns the language picker.
        ShadowDialog.getLatestDialog()?.dismiss()
        controller.get().screen().binding!!.btnLangSelector.performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog()
        val russian = picker.window!!.decorView.findText("Русский")!!
        (russian.parent as View).performClick()
        idle()

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        assertEquals("ru", prefs.getString("app_language", null))
        // The activity is read from the controller again after the pick. Its locale must be ru,
        // and both the status text and the inline red-mode switch are checked in that language.
        val recreated = controller.get()
        idle()
        assertEquals("ru", recreated.resources.configuration.locales[0].language)
        assertTrue(recreated.screen().binding!!.tvCurrentMode.text.startsWith("Отключено"))
        assertEquals(View.VISIBLE, recreated.screen().binding!!.switchRedModeInline.visibility)
    }
}
