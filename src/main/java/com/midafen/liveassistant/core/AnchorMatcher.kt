package com.midafen.liveassistant.core

/**
 * AnchorMatcher — links script lines to the user's anchors by number
 * equivalence: a line is bound to an anchor whose label carries the same number.
 */
object AnchorMatcher {

    private val spokenPrice = Regex("""(\d+)块(\d*)""")
    private val plainNumber = Regex("""\d+(?:\.\d+)?""")

    /**
     * Pull normalized numeric strings out of text, de-duplicated. Plain numbers lying
     * inside an already matched spoken price are skipped.
     */
    fun extractNumbers(text: String): List<String> {
        val out = mutableListOf<String>()
        val consumed = mutableListOf<IntRange>()
        for (m in spokenPrice.findAll(text)) {
            out.add(normalize(m.groupValues[1] + "." + m.groupValues[2]))
            consumed.add(m.range)
        }
        for (m in plainNumber.findAll(text)) {
            val inside = consumed.any { m.range.first >= it.first && m.range.last <= it.last }
            if (!inside) out.add(normalize(m.value))
        }
        return out.distinct()
    }

    /**
     * Bind each script to the id of the first anchor whose label shares a number with it.
     * Returns (script, anchorId) pairs; anchorId is "" when no number matches.
     */
    fun bind(scripts: List<String>, anchors: List<UserAnchor>): List<Pair<String, String>> =
        scripts.map { script ->
            val scriptNumbers = extractNumbers(script)
            val matched = anchors.firstOrNull { anchor ->
                extractNumbers(anchor.label).any { anchorNumber -> scriptNumbers.any { sameNumber(anchorNumber, it) } }
            }
            script to (matched?.id ?: "")
        }

    /** Numeric equality after normalization. */
    private fun sameNumber(a: String, b: String): Boolean = normalize(a) == normalize(b)

    /** Strips leading zeros of the integer part and trailing zeros of the decimal part. */
    private fun normalize(raw: String): String {
        val v = raw.trim().trimEnd('.')
        if ('.' !in v) return v.trimStart('0').ifEmpty { "0" }
        val parts = v.split('.')
        val integer = parts[0].trimStart('0').ifEmpty { "0" }
        val decimal = parts.getOrNull(1)?.trimEnd('0') ?: ""
        return if (decimal.isEmpty()) integer else "$integer.$decimal"
    }
}
