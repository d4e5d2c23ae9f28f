/*
 * Lists the input variants, each with its dictionary asset name. Both kana variants share one
 * asset, and the Korean variants have none.
 */
package com.braberia.speedkeyboard.core.conversion

internal enum class ConversionVariant(val asset: String?) {
    PINYIN_HANS("pinyin-hans"),
    PINYIN_HANT("pinyin-hant"),
    JYUTPING_HANS("jyutping-hans"),
    JYUTPING_HANT("jyutping-hant"),
    CANGJIE_HANS("cangjie-hans"),
    CANGJIE_HANT("cangjie-hant"),
    HIRAGANA_KANJI("kana-kanji"),
    KATAKANA_KANJI("kana-kanji"),
    KOREAN_JAMO(null),
    KOREAN_ROMANIZATION(null),
}
