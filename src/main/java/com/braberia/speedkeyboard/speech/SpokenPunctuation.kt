/*
 * Turns spoken punctuation phrases into symbols for English or French, then tidies the spacing
 * around them.
 */
package com.braberia.speedkeyboard.speech

object SpokenPunctuation {
    val english = linkedMapOf(
        "new paragraph" to "\n\n",
        "new line" to "\n",
        "question mark" to "?",
        "exclamation mark" to "!",
        "full stop" to ".",
        "comma" to ",",
        "semicolon" to ";",
        "colon" to ":",
    )
    /**
     * Order matters because longer phrases must match before "point". Otherwise "point virgule"
     * would become ". ," instead of ";". Both apostrophe forms are listed.
     */
    val french = linkedMapOf(
        "nouveau paragraphe" to "\n\n",
        "nouvelle ligne" to "\n",
        "point d’interrogation" to "?",
        "point d'interrogation" to "?",
        "point d’exclamation" to "!",
        "point d'exclamation" to "!",
        "point virgule" to ";",
        "deux points" to ":",
        "virgule" to ",",
        "point" to ".",
    )

    fun apply(text: String, isFrench: Boolean): String {
        var out = text
        for ((phrase, replacement) in if (isFrench) french else english) {
            out = out.replace(
                Regex("""(?iu)(?<![\p{L}\p{N}])${Regex.escape(phrase)}(?![\p{L}\p{N}])"""),
                replacement,
            )
        }
        // For example, "hi , there" becomes "hi, there", and spaces on either side of a newline
        // are removed.
        return out.replace(Regex(""" +([,.!?;:])"""), "$1").replace(Regex(""" *\n *"""), "\n")
    }
}
