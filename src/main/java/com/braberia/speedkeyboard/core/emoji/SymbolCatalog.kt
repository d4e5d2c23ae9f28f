package com.braberia.speedkeyboard.core.emoji

import com.ibm.icu.lang.UCharacter
import com.ibm.icu.util.ValueIterator
import java.util.Locale

/**
 * Looks up Unicode symbols by a fragment of their name, or by a hexadecimal
 * code point for exact lookup. Character names come from ICU4J.
 */
object SymbolCatalog {

    data class Symbol(val codePoint: Int, val text: String, val name: String)

    fun search(
        query: String,
        limit: Int = 200,
        cancelled: () -> Boolean = { false },
    ): List<Symbol> {
        require(limit in 1..500)
        // ICU character names are uppercase, so the query is too; Locale.ROOT keeps the casing
        // independent of the device locale.
        val normalized = query.trim().uppercase(Locale.ROOT)
        if (normalized.isEmpty()) return emptyList()

        // Exact lookup by code point, written with a U+ or 0x prefix.
        val hex = normalized.removePrefix("U+").removePrefix("0X")
        if ((normalized.startsWith("U+") || normalized.startsWith("0X"))
            && hex.matches(Regex("[0-9A-F]{1,6}"))
        ) {
            // Six hex digits can exceed 0x10FFFF, for example U+FFFFFF; symbol() rejects that, and
            // the result is empty.
            return symbol(hex.toInt(16))?.let { listOf(it) } ?: emptyList()
        }

        // Scan all code points in chunks of 1024, checking for cancellation
        // before each chunk.
        val names = UCharacter.getNameIterator()
        val element = ValueIterator.Element()
        val found = ArrayList<Symbol>()
        // 0x110000 is one past the last code point, so the scan runs in 1088 chunks.
        for (start in 0 until 0x110000 step 1024) {
            // A cancelled scan returns nothing, not the matches found so far.
            if (cancelled()) return emptyList()
            names.setRange(start, minOf(start + 1024, 0x110000))
            while (names.next(element)) {
                val codePoint = element.integer
                val name = element.value as String
                // Same exclusions as symbol(), so both kinds of lookup agree.
                if (name.contains(normalized) && codePoint !in 0xD800..0xDFFF &&
                    !UCharacter.isISOControl(codePoint)
                ) {
                    found += Symbol(codePoint, String(Character.toChars(codePoint)), name)
                    if (found.size >= limit) return found
                }
            }
        }
        return found
    }

    private fun symbol(codePoint: Int): Symbol? {
        if (codePoint !in 0..0x10FFFF || codePoint in 0xD800..0xDFFF ||
            UCharacter.isISOControl(codePoint)
        ) return null
        val name = UCharacter.getName(codePoint) ?: return null
        return Symbol(codePoint, String(Character.toChars(codePoint)), name)
    }
}
