package org.amnezia.awg.orchestrator

/**
 * Protocol tiers for node classification.
 */
enum class NodeType(val value: String) {
    T1("t1"),
    T2("t2");

    /**
     * Matching ignores case. Any unrecognized or null value falls back to T1 without error.
     */
    companion object {
        /** Parses a type name case-insensitively; "amnezia" maps to [T1], unknown or null values to [T1]. */
        fun from(value: String?): NodeType = when (value?.lowercase()) {
            "amnezia", "t1" -> T1
            "xray", "clash", "t2" -> T2
            else -> T1
        }
    }
}
