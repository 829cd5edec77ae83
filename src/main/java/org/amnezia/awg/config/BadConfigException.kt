package org.amnezia.awg.config

/** A config text that can't be used; the message names the line or key at fault. */
class BadConfigException(message: String) : Exception(message)
