package org.amnezia.awg

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Polls [condition], running the main looper between tries, until it holds or time runs out. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
