/*
 * Checks under Robolectric that the app_name string resolves through its generated R id to the
 * expected text.
 */
package org.amnezia.awg

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourceIsReadThroughItsCommittedId() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("xTeleport", context.getString(R.string.app_name))
    }
}
