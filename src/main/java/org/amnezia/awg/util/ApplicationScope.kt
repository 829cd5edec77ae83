package org.amnezia.awg.util

import kotlinx.coroutines.CoroutineScope
import org.amnezia.awg.Application

/** The Application's process-wide scope. */
val applicationScope: CoroutineScope
    get() = Application.get().coroutineScope
