/*
 * Supplies fixed practice texts for levels 1 to 10 in French or English, with a Boolean flag
 * choosing the language. Three independent tables serve different exercises: graded sentences,
 * word lists split into single words, and a separate set of practice phrases. Every lookup is a
 * stateless when expression, and any level outside 1..10 throws IllegalArgumentException, so
 * callers must check the range first. PracticeProgression uses sentenceTarget and target to
 * rebuild a phrase's code-point length when a stored record has none.
 */
package com.braberia.speedkeyboard.core.training

object PracticeContent {
    /**
     * Difficulty rises with the level: level 1 is three lowercase words without punctuation, and
     * later levels add capitals, commas, digits, times such as 14:30 and, in French, accented
     * letters. PracticeProgression counts the code points of this text as the time-trial target
     * length for records whose progressionVersion is not 0.
     */
    fun sentenceTarget(level: Int, french: Boolean): String = if (french) when (level) {
        1 -> "le chat dort"
        2 -> "mon ami aime le soleil"
        3 -> "Le petit chat dort sur le tapis."
        4 -> "Chaque matin, nous allons au jardin."
        5 -> "Léa prépare du thé et partage un gâteau avec ses amis."
        6 -> "Ce matin, nous avons acheté 3 pommes et 2 poires pour le déjeuner."
        7 -> "Le train arrive à 14:30. Nous avons encore 20 minutes pour préparer nos sacs."
        8 -> "Après le déjeuner, Émilie vérifie sa liste : 3 cahiers, 2 stylos et un livre pour demain."
        9 -> "Quelle belle journée ! Nous avons marché 5 kilomètres près de la rivière, puis nous avons partagé un repas."
        10 -> "Après 10 étapes, vous avez gagné en précision et en confiance. Continuez à apprendre : chaque phrase, chaque accent et chaque correction compte !"
        else -> throw IllegalArgumentException("Unknown sentence level")
    } else when (level) {
        1 -> "the cat naps"
        2 -> "my friend likes the sun"
        3 -> "The little cat sleeps on the mat."
        4 -> "Each morning, we walk to the garden."
        5 -> "Maya makes warm tea and shares a small cake with her friends."
        6 -> "This morning, we bought 3 apples and 2 pears for our picnic in the park."
        7 -> "The train arrives at 14:30. We still have 20 minutes to pack our bags and find our seats."
        8 -> "After lunch, Maya checks her list: 3 notebooks, 2 pens, and a library book to bring to school tomorrow."
        9 -> "What a lovely day! We walked 5 miles beside the river, then shared a meal and talked about our plans for the weekend."
        10 -> "After 10 stages, you have built accuracy and confidence. Keep learning: every phrase, every number, and every careful correction makes a difference!"
        else -> throw IllegalArgumentException("Unknown sentence level")
    }

    /**
     * Each level is stored as one string and split on single spaces, so the table must never
     * contain doubled, leading or trailing spaces, or the list gains empty words. Word counts
     * differ by language: French level 1 yields 10 words, English level 1 yields 12. Word length
     * grows with the level, from two letters up to words such as responsabilité.
     */
    fun wordTargets(level: Int, french: Boolean): List<String> = (if (french) when (level) {
        1 -> "en et on or ne ni ta te sa se"
        2 -> "ami oui non mon ton lui une vie mer vol"
        3 -> "chat jour lune main soir vert vrai bleu"
        4 -> "arbre livre porte route école fruit plage"
        5 -> "jardin maison soleil bateau orange fleur"
        6 -> "bonjour musique sourire famille fenêtre voyage"
        7 -> "montagne lumière courage bonheur paysage écriture"
        8 -> "aventure souvenir ensemble automne question histoire"
        9 -> "confiance découverte attention précision différence expérience"
        10 -> "imagination apprentissage connaissance organisation bienveillance responsabilité"
        else -> throw IllegalArgumentException("Unknown word level")
    } else when (level) {
        1 -> "an in it no on or as at is so to he"
        2 -> "we my low mix key yes wax fox fly way"
        3 -> "book tree fish rain home bird hand play"
        4 -> "plant smile green dream cloud light river"
        5 -> "garden bright little school orange flower"
        6 -> "morning picture journey careful welcome sunshine"
        7 -> "mountain keyboard friendly practice together creative"
        8 -> "adventure beautiful wonderful confident discovery carefully"
        9 -> "friendship celebration curiosity experience improvement possibility"
        10 -> "imagination understanding communication determination accomplishment responsibility"
        else -> throw IllegalArgumentException("Unknown word level")
    }).split(' ')

    /**
     * Levels 1 and 2 ignore the flag and return the same drill, nine letters repeated twice with
     * spaces between them. From level 3 on, the languages differ in form as well as in words:
     * level 8 writes amounts with a decimal comma in French and a decimal point in English, and
     * level 9 uses guillemets in French but straight quotes in English. Level 10 matches
     * sentenceTarget level 10 exactly.
     */
    fun target(level: Int, french: Boolean): String = when (level) {
        1 -> "a n i h o r t e s a n i h o r t e s"
        2 -> "v l x k m y w z f v l x k m y w z f"
        3 -> if (french) "bonjour salut merci clavier rapide" else "quick brown fox jumps over the lazy dog"
        4 -> if (french) "Bonjour ! 123, 456. Oui ? À bientôt." else "Hello! 123, 456. Yes? Good morning."
        5 -> if (french) "Un petit progrès chaque jour nous aide à apprendre avec confiance." else
            "A little practice every day helps us learn with confidence."
        6 -> if (french) "Ce matin, Léa prépare son café, ouvre un livre et écrit quelques lignes." else
            "This morning, Maya makes tea, opens a book, and writes a few thoughtful lines."
        7 -> if (french) "Rendez-vous à 14:30. Apportez 3 cahiers, 2 stylos et la référence A27." else
            "Meet at 14:30. Bring 3 notebooks, 2 pens, and the reference code A27."
        8 -> if (french) "Émilie vérifie son reçu : 12,50 euros pour le déjeuner. C'est déjà réglé !" else
            "Alex checks the receipt: 12.50 for lunch, 8.75 for tea. That's 21.25 in total!"
        9 -> if (french) "« Quelle belle journée ! » dit Zoé. Elle prend son sac, puis demande : « Prêts à partir ? »" else
            "\"What a lovely day!\" says Jo. She picks up her bag, then asks, \"Are you ready to leave?\""
        10 -> if (french) "Après 10 étapes, vous avez gagné en précision et en confiance. Continuez à apprendre : chaque phrase, chaque accent et chaque correction compte !" else
            "After 10 stages, you have built accuracy and confidence. Keep learning: every phrase, every number, and every careful correction makes a difference!"
        else -> throw IllegalArgumentException("Unknown practice level")
    }
}
