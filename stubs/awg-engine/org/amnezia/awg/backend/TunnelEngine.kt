/*
 * STAND-IN for the native tunnel engine, a native library that can't be had here.
 * GoBackend calls it where the library would be. It keeps each turned-on tunnel under a handle,
 * reads the packets the system writes into the tun descriptor and counts them as sent bytes.
 * It has no network side: nothing is encrypted or forwarded, so no handshake ever happens and
 * nothing is received.
 */
package org.amnezia.awg.backend

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal object TunnelEngine {
    private class Running(val name: String, val tun: ParcelFileDescriptor) {
        val txBytes = AtomicLong()
        @Volatile var closed = false
        val reader = Thread({
            val buffer = ByteArray(65535)
            try {
                FileInputStream(tun.fileDescriptor).use { input ->
                    while (!closed) {
                        val read = input.read(buffer)
                        // Nothing to read yet: wait, as a blocking tun read would.
                        if (read < 0) Thread.sleep(20) else txBytes.addAndGet(read.toLong())
                    }
                }
            } catch (_: IOException) {
                // The descriptor was closed by turnOff.
            } catch (_: InterruptedException) {
            }
        }, "tunnel-engine-$name").apply { isDaemon = true }
    }

    private val handles = AtomicInteger()
    private val running = ConcurrentHashMap<Int, Running>()

    fun version(): String = "stand-in"

    /** Returns a handle, or -1 when the settings are empty. Takes ownership of the descriptor. */
    fun turnOn(name: String, tun: ParcelFileDescriptor, settings: String): Int {
        if (settings.isBlank()) return -1
        val tunnel = Running(name, tun)
        val handle = handles.incrementAndGet()
        running[handle] = tunnel
        tunnel.reader.start()
        return handle
    }

    fun turnOff(handle: Int) {
        running.remove(handle)?.let { it.closed = true; it.tun.close() }
    }

    /** The counters of a running tunnel as key=value lines, null for an unknown handle. */
    fun getConfig(handle: Int): String? {
        val tunnel = running[handle] ?: return null
        return "rx_bytes=0\ntx_bytes=${tunnel.txBytes.get()}\nlast_handshake_time_sec=0\n"
    }
}
