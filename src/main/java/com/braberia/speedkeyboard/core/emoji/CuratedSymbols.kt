/*
 * Returns the code points of a symbol picker tab from fixed strings. Tab 5 and any unknown index
 * yield an empty list here.
 */
package com.braberia.speedkeyboard.core.emoji

/** Symbol picker tabs: 0 All, 1 Math, 2 Money, 3 Arrows, 4 More, 5 Accents (drawn from AccentedLetters). */
object CuratedSymbols {
    private val math = "±×÷≠≈≡≤≥<>∞√∛∑∏∫∂∆∇∈∉∩∪⊂⊃⊆⊇∧∨¬∀∃∅°′″‰‱πµΩθλαβγδσφ¹²³⁴⁰½⅓⅔¼¾⅛"
    private val money = "$€£¥¢₣₤₦₩₪₫₭₱₲₴₵₸₹₺₼₽₾₿¤"
    private val arrows = "←↑→↓↔↕↖↗↘↙⇐⇑⇒⇓⇔⇕↩↪↺↻➔➜➤⤴⤵"
    private val more = "©®™§¶†‡•·…–—«»‹›“”‘’„¡¿№℃℉✓✔✗✘★☆♠♣♥♦♪♫☀☁☂☎✉✂✏⌘⌥⇧⌫⏎"

    fun codePoints(category: Int): List<Int> = when (category) {
        // All concatenates the four tab strings and drops repeats, keeping each symbol at its
        // first position.
        0 -> (math + money + arrows + more).codePoints().toArray().toList().distinct()
        1 -> math.codePoints().toArray().toList()
        2 -> money.codePoints().toArray().toList()
        3 -> arrows.codePoints().toArray().toList()
        4 -> more.codePoints().toArray().toList()
        else -> emptyList()
    }
}
