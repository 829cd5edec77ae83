/*
 * STAND-IN for the Clash core, a native library that can't be had here. ClashService loads a
 * config into it and hands it the tun descriptor; XrayTransportProvider asks it for traffic.
 * It checks that a config names proxies, reads the packets the system writes into the tun
 * descriptor and counts them as uploaded traffic. It has no network side: nothing is proxied,
 * so nothing is downloaded.
 */
package com.github.kr328.clash.core.bridge

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

object Bridge {
    private val uploaded = AtomicLong()
    private val sinceLastQuery = AtomicLong()
    @Volatile private var config: String? = null
    @Volatile private var tun: ParcelFileDescriptor? = null

    /** The config that runs, null when none. */
    val loadedConfig: String? get() = config

    /** Refuses a config with no proxies section. */
    fun load(content: String) {
        require(content.lines().any { it.startsWith("proxies:") }) { "Config has no proxies" }
        config = content
    }

    /** Takes ownership of the descriptor and counts what it reads from it. */
    fun startTun(descriptor: ParcelFileDescriptor) {
        stopTun()
        tun = descriptor
        Thread({
            val buffer = ByteArray(65535)
            try {
                FileInputStream(descriptor.fileDescriptor).use { input ->
                    while (tun === descriptor) {
                        val read = input.read(buffer)
                        // Nothing to read yet: wait, as a blocking tun read would.
                        if (read < 0) {
                            Thread.sleep(20)
                        } else {
                            uploaded.addAndGet(read.toLong())
                            sinceLastQuery.addAndGet(read.toLong())
                        }
                    }
                }
            } catch (_: IOException) {
                // Closed by stopTun.
            } catch (_: InterruptedException) {
            }
        }, "clash-core-tun").apply { isDaemon = true }.start()
    }

    fun stopTun() {
        tun?.close()
        tun = null
    }

    fun reset() {
        stopTun()
        config = null
    }

    /** Bytes moved since the previous call. */
    fun nativeQueryTrafficNow(): Long = sinceLastQuery.getAndSet(0)

    /** Total bytes uploaded and downloaded since the process started. */
    fun queryTrafficTotal(): Pair<Long, Long> = uploaded.get() to 0L
}
