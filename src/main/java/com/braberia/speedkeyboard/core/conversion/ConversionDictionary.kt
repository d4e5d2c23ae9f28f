package com.braberia.speedkeyboard.core.conversion

import java.io.IOException

/** Reading-to-text lookup for the dictionary-based conversion variants. */
interface ConversionDictionary {
    @Throws(IOException::class)
    fun lookup(key: String): List<ConversionCandidate>
}
