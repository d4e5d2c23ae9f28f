/*
 * Builds a fixed list of script layouts. Each layout splits an alphabet into nine primary keys
 * plus nine columns of overflow characters. Every entry goes through make, and the latin helper
 * wraps make for Latin-script languages, giving them a shared tap set and turning latinMap on.
 * Callers look layouts up through get, which falls back to English. The phonetic method turns
 * single Latin keystrokes or punctuation into Cyrillic, but only for the two phonetic layouts.
 */
package com.braberia.speedkeyboard.core.conversion

import java.util.Locale

object ScriptLayouts {
    /**
     * Becomes the primary key row of every layout built through latin, whatever extra letters that
     * layout adds.
     */
    private val english = listOf("a", "n", "i", "h", "o", "r", "t", "e", "s")
    /**
     * Evaluates to the 26 lowercase letters a to z, which is the base alphabet that latin extends.
     */
    private val latin = ('a'..'z').joinToString("")
    /**
     * Used by the Hiragana layout and, after a code-point shift, by the Katakana layout.
     */
    private val hiragana = "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u3093\u3041\u3043\u3045\u3047\u3049\u3083\u3085\u3087\u3063\u308e\u3090\u3091\u3094\u304c\u304e\u3050\u3052\u3054\u3056\u3058\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071\u3074\u3077\u307a\u307d\u30fc\u309d\u309e\u3095\u3096"
    /**
     * Splits by code point rather than by char, so a character outside the Basic Multilingual
     * Plane stays one entry. distinct keeps the first occurrence, so a letter repeated in an
     * alphabet gets only one key.
     */
    private fun chars(s: String): List<String> = s.codePoints().toArray().map { String(Character.toChars(it)) }.distinct()

    /**
     * dictionary defaults to the layout id, so it differs from the id only for layouts that pass
     * another value or null.
     */
    private fun make(
        id: String, name: String, script: String, alphabet: String, rtl: Boolean = false,
        digits: String = "0123456789", dictionary: String? = id,
        taps: List<String>? = null,
        latinMap: Boolean = false,
    ): ScriptLayout {
        val all = chars(alphabet)
        // When taps is given, it sets the nine primary keys in its own order; otherwise the first
        // nine distinct characters of the alphabet are used.
        val primary = taps ?: all.take(9)
        // Characters already on a primary key are removed so that none is reachable twice. For
        // English, the 17 letters left are b c d f g j k l m p q u v w x y z. Indices 0 and 9 give
        // column 0 the letters b and q, while column 8 gets only m, because index 17 does not
        // exist.
        val rest = all.filterNot(primary::contains)
        // The remaining characters are spread round-robin over the nine primary keys.
        return ScriptLayout(id, name, script, rtl, primary, List(9) { column -> rest.filterIndexed { index, _ -> index % 9 == column } }, digits, dictionary, latinMap)
    }
    /**
     * Extra letters are appended after z, so they land in the overflow columns after the leftover
     * a to z letters. All Latin layouts share the english taps, so their primary rows are
     * identical.
     */
    private fun latin(id: String, name: String, extra: String = ""): ScriptLayout = make(id, name, "Latn", latin + extra, taps = english, latinMap = true)

    /**
     * get searches this list in order and returns the first id match. The phonetic entries reuse
     * the ru and uk dictionaries, and entries with a null dictionary have none.
     */
    val all: List<ScriptLayout> = listOf(
        latin("sq", "Albanian", "çë"),
        make("ar", "Arabic", "Arab", "\u0627\u0628\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u064a\u0621\u0622\u0623\u0624\u0625\u0626\u0649\u0629\u0640\u064e\u064f\u0650\u0651\u0652\u064b\u064c\u064d\u0670\u0654\u0655", true, "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"),
        make("bg", "Bulgarian", "Cyrl", "абвгдежзийклмнопрстуфхцчшщъьюя\u045d"),
        latin("hr", "Croatian", "čćđšž"), latin("cs", "Czech", "áčďéěíňóřšťúůýž"), latin("da", "Danish", "æøåé"),
        latin("nl", "Dutch", "áéíóúàèìòùâêîôûäëïöüĳ"), latin("en", "English"), latin("et", "Estonian", "õäöüšž"), latin("fi", "Finnish", "åäöšž"),
        latin("fr", "French", "àâæçéèêëîïôœùûüÿ"), latin("de", "German", "äöüß"),
        make("he", "Hebrew", "Hebr", "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05da\u05db\u05dc\u05dd\u05de\u05df\u05e0\u05e1\u05e2\u05e3\u05e4\u05e5\u05e6\u05e7\u05e8\u05e9\u05ea\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9\u05ba\u05bb\u05bc\u05bd\u05bf\u05c1\u05c2\u05c4\u05c5\u05c7\u05f3\u05f4\u05be", true),
        make("hi", "Hindi", "Deva", "\u0905\u0906\u0907\u0908\u0909\u090a\u090b\u0960\u090c\u0961\u0904\u090d\u090e\u090f\u0910\u0911\u0912\u0913\u0914\u0915\u0916\u0917\u0918\u0919\u091a\u091b\u091c\u091d\u091e\u091f\u0920\u0921\u0922\u0923\u0924\u0925\u0926\u0927\u0928\u092a\u092b\u092c\u092d\u092e\u092f\u0930\u0932\u0935\u0936\u0937\u0938\u0939\u0958\u0959\u095a\u095b\u095c\u095d\u095e\u095f\u0931\u0933\u0934\u0929\u093d\u093e\u093f\u0940\u0941\u0942\u0943\u0944\u0962\u0963\u0946\u0947\u0948\u094a\u094b\u094c\u094d\u0945\u0949\u0902\u0901\u0903\u093c\u0950\u0964\u0965", digits = "\u0966\u0967\u0968\u0969\u096a\u096b\u096c\u096d\u096e\u096f"), latin("hu", "Hungarian", "áéíóöőúüű"),
        latin("it", "Italian", "àèéìòóù"), latin("lv", "Latvian", "āčēģīķļņšūž"), latin("lt", "Lithuanian", "ąčęėįšųūž"), latin("nb", "Norwegian Bokmål", "æøåéèêóòô"),
        make("fa", "Persian", "Arab", "\u0627\u0628\u067e\u062a\u062b\u062c\u0686\u062d\u062e\u062f\u0630\u0631\u0632\u0698\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u06a9\u06af\u0644\u0645\u0646\u0648\u0647\u06cc\u0621\u0622\u0623\u0624\u0625\u0626\u06c0\u0629\u064a\u0649\u0643\u0640\u064e\u064f\u0650\u0651\u0652\u064b\u064c\u064d\u0654\u200c", true, "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"), latin("pl", "Polish", "ąćęłńóśźż"),
        latin("pt-PT", "Portuguese", "áâãàçéêíóôõúü"), latin("pt-BR", "Brazilian Portuguese", "áâãàçéêíóôõúü"), latin("ro", "Romanian", "ăâîșțşţ"),
        make("ru", "Russian", "Cyrl", "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"), make("sr-Cyrl", "Serbian Cyrillic", "Cyrl", "абвгдђежзијклљмнњопрстћуфхцчџш"), latin("sr-Latn", "Serbian Latin", "čćđšž"),
        latin("sk", "Slovak", "áäčďéíĺľňóôŕšťúýž"), latin("sl", "Slovenian", "čšž"), latin("es", "Spanish", "áéíñóúü¿¡"), latin("sv", "Swedish", "åäöé"),
        make("uk", "Ukrainian", "Cyrl", "абвгґдеєжзиіїйклмнопрстуфхцчшщьюяʼ"),
        make("ru-phonetic", "Russian phonetic", "Cyrl", "абвгдеёжзийклмнопрстуфхцчшщъыьэюя", dictionary = "ru", taps = listOf("а","н","и","х","о","р","т","е","с")),
        make("uk-phonetic", "Ukrainian phonetic", "Cyrl", "абвгґдеєжзиіїйклмнопрстуфхцчшщьюяʼ", dictionary = "uk", taps = listOf("а","н","і","г","о","р","т","е","с")),
        make("ja-Hira", "Hiragana", "Hira", hiragana, dictionary = null),
        // Katakana is the hiragana set shifted by 0x60, plus katakana-only letters.
        make("ja-Kana", "Katakana", "Kana", (hiragana.map { if (it in '\u3041'..'\u3096') it + 96 else it }.joinToString("") + "ヷヸヹヺヽヾ"), dictionary = null),
        make("ko", "Korean jamo", "Hang", "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣㄳㄵㄶㄺㄻㄼㄽㄾㄿㅀㅄ", dictionary = null),
        make("el", "Greek (layout only)", "Grek", "\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c3\u03c2\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9\u03ac\u03ad\u03ae\u03af\u03cc\u03cd\u03ce\u03ca\u03cb\u0390\u03b0\u0384\u00a8\u037e\u00b7", dictionary = null),
        make("ur", "Urdu (layout only)", "Arab", "\u0627\u0653\u0622\u0628\u067e\u062a\u0679\u062b\u062c\u0686\u062d\u062e\u062f\u0688\u0630\u0631\u0691\u0632\u0698\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u06a9\u06af\u0644\u0645\u0646\u06ba\u0648\u0624\u06c1\u06be\u0621\u06cc\u0626\u06d2\u06c3\u0640\u064e\u064f\u0650\u0651\u0652\u064b\u064c\u064d\u0654\u0656\u0657\u0670\u200c", true, "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9", dictionary = null),
    )

    /**
     * Returns null for any id other than the two phonetic layouts. It also returns null when value
     * is neither a single Latin letter nor a key in that layout's punctuation map.
     */
    fun phonetic(id: String, value: String): String? {
        if (id !in setOf("ru-phonetic", "uk-phonetic")) return null
        val latin = "abcdefghijklmnopqrstuvwxyz"
        val keys = if (id == "ru-phonetic") "абцдефгхийклмнопярстужвьыз" else "абцдефґгійклмнопярстужвьиз"
        // keys lines up with the Latin alphabet by index, and lowercasing makes A and a give the
        // same letter. For ru-phonetic, "C" lowercases to "c" at position 2, which yields ц.
        val position = latin.indexOf(value.lowercase(Locale.ROOT))
        // The length check is needed because indexOf matches substrings. An empty value would give
        // 0, and so would "ab", so both would otherwise be treated as a.
        if (value.length == 1 && position >= 0) return keys[position].toString()
        // Non-letter keys use a separate map for each layout. Lookup uses the raw value, so an
        // unmapped key returns null.
        return if (id == "ru-phonetic") mapOf("`" to "ё", "'" to "ъ", "\"" to "э", "[" to "ю", "]" to "ш", "{" to "щ", "}" to "ч")[value]
        else mapOf("]" to "ї", "'" to "є", "[" to "х", ";" to "ч", "{" to "ш", "}" to "щ", "\"" to "ю")[value]
    }

    /**
     * An unknown id yields the English layout instead of failing. first does not throw here,
     * because en is in all.
     */
    fun get(id: String): ScriptLayout = all.firstOrNull { it.id == id } ?: all.first { it.id == "en" }
}
