package de.ixdara.schwertundmagieonpebblecompanionapp

/**
 * Describes a C64 key on the virtual keyboard.
 * [codes] contains one or more raw keyboard matrix codes to press when this key is tapped.
 * Multiple entries are used for keys that need SHIFT together with another key (e.g. cursor left/up).
 */
data class C64Key(
    val label: String,
    val codes: List<Int>,
    val widthWeight: Float = 1f
) {
    /**
     * Single-code form that wraps the code in a one-element list.
     */
    constructor(label: String, code: Int, widthWeight: Float = 1f)
            : this(label, listOf(code), widthWeight)
}
