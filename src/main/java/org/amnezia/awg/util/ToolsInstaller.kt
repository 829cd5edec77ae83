package org.amnezia.awg.util

import android.content.Context

/** Held by the Application beside RootShell; nothing in the app installs tools. */
class ToolsInstaller(private val context: Context, private val rootShell: RootShell)
