package org.amnezia.awg.util

import android.content.Context

/** Held by the Application for root tools; nothing in the app runs a root command. */
class RootShell(private val context: Context)
