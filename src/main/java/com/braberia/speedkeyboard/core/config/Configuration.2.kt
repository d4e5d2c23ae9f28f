package com.braberia.speedkeyboard.core.config

/** IETF-style language-tag syntax check: a 2-3 letter language and up to three subtags. */
internal fun validLanguageTag(tag: String): Boolean =
    Regex("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}").matches(tag)

internal fun requireValidUnicode(value: String) {
    // codePoints() combines valid pairs, so any surrogate left is unpaired.
    require(value.codePoints().noneMatch { it in 0xd800..0xdfff }) { "Unpaired Unicode surrogate" }
}
