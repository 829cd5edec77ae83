package org.amnezia.awg.backend

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host has no tun device: establish() hands out a descriptor on a file, and the test appends
 * "packets" to that file.
 */
@Implements(VpnService.Builder::class)
class TunShadow {
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (refuse) return null
        val file = File.createTempFile("tun", null).also { it.deleteOnExit() }
        lastTun = file
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @Volatile
        var lastTun: File? = null

        /** Set by a test: no interface comes up, as on a device without a tun. */
        @Volatile
        var refuse = false

        fun writePacket(size: Int) = lastTun!!.appendBytes(ByteArray(size))
    }
}
