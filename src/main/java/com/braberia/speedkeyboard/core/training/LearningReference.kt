/*
 * Supplies fixed, bilingual help content for the training area: one introductory paragraph and an
 * ordered list of reference topics. A single Boolean picks the language. True gives French and
 * false gives English, and there is no other language or fallback. Both topic lists are built
 * once, when the object is first initialized. The same list instances are then returned on every
 * call, so callers render stable content without rebuilding it. Each topic pairs a short id with a
 * title and a body whose paragraphs are separated by blank lines.
 */
package com.braberia.speedkeyboard.core.training

/**
 * As a Kotlin object this is a lazily created singleton whose property initializers run in
 * declaration order. The two private lists are declared after the functions that read them, but
 * that is fine: topics() is a function, so it only reads them once initialization has finished.
 */
object LearningReference {
    /**
     * Being a data class, two topics are equal only when id, title and text all match. The id is
     * the language-neutral key. Both lists use the same eight ids in the same order (holds,
     * editing, clipboard, symbols, languages, voice, saved, privacy), so a caller can pair an
     * English topic with its French counterpart by id or by index. The text holds no markup.
     * Paragraph breaks are the two-character "\n\n" sequence, so splitting on it yields two
     * paragraphs for "holds", three for "editing" and "voice", and four for "symbols", with the
     * same counts in either language.
     */
    data class Topic(val id: String, val title: String, val text: String)

    fun introduction(french: Boolean): String =
        if (french) "Les six le\u00e7ons enseignent les lettres, les mots, les nombres, la casse et les corrections. Retrouvez ici les autres raccourcis et outils. Les gestes d\u00e9crits sont ceux par d\u00e9faut : vos r\u00e9glages et affectations personnalis\u00e9es restent prioritaires. Cette r\u00e9f\u00e9rence ne modifie ni vos r\u00e9glages ni votre progression."
        else "The six lessons cover letters, words, numbers, case and corrections. Find the other shortcuts and tools here. Gestures below describe the defaults; your settings and custom assignments take priority. Reading this reference does not change settings or learning progress."

    /**
     * Hands back the stored list itself rather than a copy. Its static type is the read-only List,
     * and Topic fields are vals, so callers cannot change the content through this reference. Any
     * per-call filtering or reordering has to happen in the caller. For example,
     * topics(false)[3].id is "symbols", and topics(true)[3].id is also "symbols".
     */
    fun topics(french: Boolean): List<Topic> = if (french) frenchTopics else englishTopics

    /**
     * English topics in display order. Each entry passes its arguments positionally as id, title,
     * then body, so a new entry must keep that order: swapping title and text would still compile,
     * because all three are Strings. When adding, removing or reordering a topic, make the same
     * change in frenchTopics under the same id. The two lists are independent literals, and
     * nothing here checks that they stay aligned, so a mismatch would only show as a topic that
     * appears or moves when the language flag flips. Unicode references such as U+00E7 are plain
     * user-facing text, not escapes, and print exactly as written.
     */
    private val englishTopics = listOf(
        Topic(
            "holds",
            "Hold shortcuts & keyboard controls",
            "When Hold for digits is enabled, hold a letter for its digit. Hold Space on the letters layer for 0. In the numbers layer, slide up from the wide 0 for the current locale's decimal separator.\n\nThe hand key is at the top right: tap to hide, slide left to open Keyboard actions, or hold to choose another Android keyboard. Its up/down gestures resize the keyboard when available. Settings controls gesture timing, layout and key assignments. TalkBack provides key actions and alternatives."
        ),
        Topic(
            "editing",
            "Move, select & change word case",
            "Slide left/right from Space to move by one grapheme, including a joined emoji. Go out and back in the same direction to move by a word. Space up-and-return or down-and-return starts selection mode; then drag Space to extend the selection.\n\nSlide left from Delete to delete the previous word. Slide right, up or down to delete forward. A Delete hold follows your selected preview/repeat setting. Undo only restores verified edits in the current field, not every edit made by another app.\n\nR-up arms Shift; repeat to lock capitals. R-down resets case. R-up-and-return changes the whole current word or selection to initial capitals, then ALL CAPS on a repeat in the unchanged context. With Caps Lock on it uses ALL CAPS immediately. R-down-and-return lowercases the word or selection. These editing gestures need available text outside private or composing fields."
        ),
        Topic(
            "clipboard",
            "Copy, cut & Clipboard",
            "On 123/ABC: slide up to Copy, down to Paste, or down and back before lifting to open Clipboard. Slide up-left to Cut: with a verified selection it cuts the selection; without one it can select and cut the whole field after full verification. If an app's result is uncertain, check the field before trying again.\n\nClipboard can show an eligible current Android clip even when saved history is off. Saving history, pinning and clearing clips are separate controls. Old copies from other apps cannot be recovered by turning history on. Private and password fields block sensitive previews. Review clipboard retention in Settings."
        ),
        Topic(
            "symbols",
            "Emoji, symbols & tool shortcuts",
            "Slide diagonally up from Enter for Emoji, left for AI Write, or diagonally down-left for Settings. Slide down-left from T for Symbols. Use Show Symbols in Keyboard actions. Space-up is an optional advanced shortcut, off by default. This does not open the picker or move letters. Visible-only typing blocks hidden symbol gestures. Keyboard actions also opens these tools. Search for emoji or symbols locally; the receiving app controls how inserted characters look.\n\nA-up-left opens Games and A-down opens Calculator. H-down opens Calendar and H-up-left opens Learn Speed. The characters ± and … remain available in Symbols. With a French typing profile, use the “é Accents” shortcut beside the prediction bar when shown. Place the cursor without selecting text, then choose a letter such as é, è, ê, ë, ç or œ. The picker inserts only into the unchanged target and is unavailable in protected fields or during dictation. If the field or cursor changes, reopen Accents.\n\nTo use the separate automatic-composition option, enable Automatic accent composition in Settings > Layout and gestures > Typing & deletion. In ordinary app text fields, type the letter then swipe H down-right for ´, or up for `. For ^ and ¨, use Symbols and search U+005E or U+00A8. Symbols also supports direct Unicode lookup, such as U+00E7 for ç or U+0153 for œ.\n\nCalculator and Calendar preview a result or date; use Insert when you want it in the captured text field. Choosing a date alone does not insert it. If the original text target changes, return to it before inserting. In AI panels, tap the source, result or app field to choose the typing target and review before applying text."
        ),
        Topic(
            "languages",
            "Profiles, languages & conversion",
            "Character layout, prediction dictionaries, script conversion and voice language are separate choices. A French dictionary can use the familiar English character layout. Switching the English/Français action changes session casing and number formatting, not prediction or voice language.\n\nFor conversion, select the engine in your profile. Underlined raw input is the active composition. Choose a candidate, or press Space to accept the first candidate/literal; another Space inserts a space. Delete edits the composition first. Pinyin/Jyutping matching is tone-agnostic; Cangjie uses version 5 codes. Japanese uses bundled lexical candidates and bounded phrase segmentation, not a full morphology model."
        ),
        Topic(
            "voice",
            "Voice & optional AI",
            "Slide down-left from 123/ABC, or use Voice. First use may ask for microphone permission; granting it does not start recording, so return and start again. Offline English/French is the default.\n\nAI Write, Translate and AI voice transcription require an AI plan and Speed Keyboard-managed credits. Customers do not supply personal API keys. In this preview, sign-in, subscriptions, managed credits and managed AI are not connected: purchases and AI transcription are unavailable. AI chat is also disconnected; its commercial treatment is undecided. Offline voice remains free.\n\nOffline speech is inserted only into the unchanged original target. In local editors it stays in the chosen field for review. There is no automatic offline-to-cloud fallback. Opening an AI offer does not start a purchase or recording."
        ),
        Topic(
            "saved",
            "Phrases, macros & backups",
            "Phrases inserts reusable text; Macros manages reusable actions and text. Choose entries explicitly and review their content. Supported macro tokens are bounded text substitutions, not commands that run programs or open websites.\n\nBefore restoring, review the backup contents and choose Merge or Replace deliberately. Personal backups can be password-encrypted; a lost password cannot be recovered. Keep your previous keyboard enabled while testing. Learn Speed progress stays on this device and is not included in exported backups."
        ),
        Topic(
            "privacy",
            "Privacy & practice",
            "Core typing and prediction work offline without a required online account. The keyboard reads nearby active-editor text to type, suggest and edit. Optional online AI and voice have their own consent and review controls.\n\nPassword/private sessions suppress sensitive previews, speech and learning. The six typing lessons use a local practice field without external-editor access; practice text is not saved. The tool-shortcut lesson can open real tools, including saved phrases and notes. Changes explicitly made in those tools can be saved; lesson previews are not inserted into another app. Games scores are practice measures, not a typing certification. Settings lets you review personal data and clear it deliberately."
        )
    )

    /**
     * French topics, one per English id and in the same order, with matching paragraph counts. The
     * sentences inside a topic do not always line up one-to-one. In "symbols", for instance, the
     * Calendar and Learn Speed shortcut sentence sits in the third paragraph here but in the
     * second paragraph of the English body. Anything that pairs the two languages should therefore
     * match whole topics by id, not individual sentences or paragraph positions. Gesture names
     * such as AI Write and Voice stay in English inside the French text, matching the labels the
     * English body uses for the same controls.
     */
    private val frenchTopics = listOf(
        Topic(
            "holds",
            "Appuis longs et commandes du clavier",
            "Si l'appui long pour les chiffres est activé, maintenez une lettre pour saisir son chiffre. Maintenez Espace dans la couche de lettres pour 0. Dans la couche numérique, glissez vers le haut depuis le grand 0 pour le séparateur décimal de la langue active.\n\nLa touche main est en haut à droite : touchez pour masquer, glissez à gauche pour les actions, ou maintenez pour choisir un autre clavier Android. Ses gestes haut/bas redimensionnent le clavier lorsqu'ils sont disponibles. Les réglages contrôlent les délais, la disposition et les affectations. TalkBack propose les actions et les alternatives des touches."
        ),
        Topic(
            "editing",
            "Déplacer, sélectionner et changer la casse",
            "Depuis Espace, glissez à gauche/droite pour déplacer le curseur d'un graphème, y compris un émoji lié. Faites un aller-retour dans la même direction pour déplacer le curseur d'un mot. Un aller-retour vers le haut ou le bas active la sélection ; glissez ensuite sur Espace pour l'étendre.\n\nDepuis Supprimer, glissez à gauche pour supprimer le mot précédent ; à droite, en haut ou en bas pour effacer vers l'avant. Un appui long suit le mode d'aperçu/répétition choisi. Annuler ne restaure que les modifications vérifiées du champ actuel, pas toutes celles d'une autre application.\n\nR-haut active Maj ; répétez pour verrouiller les majuscules. R-bas rétablit les minuscules. R-haut avec retour met le mot entier ou la sélection en initiales majuscules, puis TOUT EN MAJUSCULES si le contexte n'a pas changé. Avec le verrouillage actif, il met immédiatement tout en majuscules. R-bas avec retour met le mot ou la sélection en minuscules. Ces modifications nécessitent du texte accessible hors des champs privés ou en composition."
        ),
        Topic(
            "clipboard",
            "Copier, couper et presse-papiers",
            "Sur 123/ABC : glissez en haut pour Copier, en bas pour Coller, ou en bas puis revenez avant de lever le doigt pour ouvrir le presse-papiers. Glissez en haut à gauche pour Couper : avec une sélection vérifiée, elle est coupée ; sans sélection, tout le champ peut être sélectionné et coupé après vérification complète. Si le résultat est incertain, vérifiez le champ avant de recommencer.\n\nLe presse-papiers peut afficher le contenu Android admissible même si l'historique est désactivé. L'enregistrement, l'épinglage et l'effacement sont distincts. Activer l'historique ne récupère pas d'anciennes copies d'autres applications. Les champs privés et mots de passe bloquent les aperçus sensibles. Consultez la conservation dans les réglages."
        ),
        Topic(
            "symbols",
            "Émojis, symboles et raccourcis d'outils",
            "Depuis Entrée, glissez en diagonale vers le haut pour les émojis, à gauche pour AI Write, ou en diagonale bas-gauche pour les réglages. Depuis T, glissez en bas à gauche pour les symboles. Utilisez Afficher les symboles dans Actions du clavier. Espace-haut est une option avancée, désactivée par défaut. Cela n’ouvre pas le sélecteur ni ne déplace les lettres. La saisie visible uniquement bloque les gestes des symboles masqués. Ces outils sont aussi dans les actions du clavier. La recherche est locale ; l'application destinataire contrôle le rendu des caractères.\n\nA en haut à gauche ouvre Jeux ; A vers le bas ouvre Calculatrice. Les caractères ± et … restent disponibles dans Symboles. Avec un profil de saisie français, utilisez le raccourci « é Accents » près de la barre de prédiction lorsqu'il est affiché. Placez le curseur sans sélectionner de texte, puis choisissez é, è, ê, ë, ç ou œ. Le sélecteur insère uniquement dans la cible inchangée ; il est indisponible dans les champs protégés ou pendant la dictée. Si le champ ou le curseur change, rouvrez les accents.\n\nH vers le bas ouvre le Calendrier et H en haut à gauche ouvre Apprendre Speed. Pour cette option distincte, activez Composition automatique des accents dans Paramètres > Disposition et gestes > Saisie et suppression. Dans un champ ordinaire, saisissez la lettre puis glissez depuis H en bas à droite pour ´, ou en haut pour `. Pour ^ et ¨, ouvrez Symboles et recherchez U+005E ou U+00A8. Symboles permet aussi la recherche Unicode directe, comme U+00E7 pour ç ou U+0153 pour œ.\n\nCalculatrice et Calendrier affichent un aperçu : utilisez Insérer pour l'écrire dans le champ capturé. Choisir une date ne l'insère pas. Si le champ cible change, revenez-y avant l'insertion. Dans les panneaux IA, touchez la source, le résultat ou le champ de l'application pour choisir la cible, puis relisez avant d'appliquer le texte."
        ),
        Topic(
            "languages",
            "Profils, langues et conversion",
            "Disposition des caractères, dictionnaires de prédiction, conversion et langue vocale sont des choix séparés. Un dictionnaire français peut utiliser la disposition anglaise familière. L'action English/Français change la casse et le format numérique de la session, pas les langues de prédiction ou de voix.\n\nPour la conversion, choisissez le moteur dans votre profil. Le texte brut souligné est la composition active. Choisissez une proposition ou appuyez sur Espace pour accepter la première proposition/le texte littéral ; un nouvel Espace ajoute une espace. Supprimer corrige d'abord la composition. Pinyin/Jyutping ignore les tons pour la recherche ; Cangjie utilise les codes version 5. Le japonais utilise un lexique intégré et une segmentation limitée, pas un modèle morphologique complet."
        ),
        Topic(
            "voice",
            "Voix et IA facultative",
            "Glissez en bas à gauche depuis 123/ABC, ou utilisez Voice. Au premier usage, l'autorisation du microphone peut être demandée ; l'accorder ne lance pas l'enregistrement. Revenez et démarrez à nouveau. Le mode par défaut est la dictée anglaise/française hors ligne.\n\nRédaction IA, traduction et transcription vocale IA nécessitent un forfait IA et des crédits gérés par Speed Keyboard. Les clients ne fournissent pas de clé API personnelle. Dans cet aperçu, connexion, abonnements, crédits gérés et IA gérée ne sont pas connectés : achats et transcription IA sont indisponibles. Le chat IA est aussi déconnecté ; son modèle commercial reste à décider. La dictée hors ligne reste gratuite.\n\nLe texte reconnu hors ligne n'est inséré que dans la cible d'origine inchangée. Dans les éditeurs locaux, il reste dans le champ choisi pour relecture. Aucun basculement automatique du mode hors ligne vers le cloud n'a lieu. Ouvrir une offre IA ne lance ni achat ni enregistrement."
        ),
        Topic(
            "saved",
            "Phrases, macros et sauvegardes",
            "Phrases insère du texte réutilisable ; Macros gère des actions et textes réutilisables. Choisissez les entrées explicitement et vérifiez leur contenu. Les jetons de macro sont des substitutions de texte limitées, pas des commandes exécutant des programmes ou ouvrant des sites.\n\nAvant une restauration, vérifiez le contenu et choisissez Fusionner ou Remplacer délibérément. Les sauvegardes personnelles peuvent être chiffrées par mot de passe ; un mot de passe perdu ne peut pas être récupéré. Gardez votre ancien clavier pendant les essais. La progression Learn Speed reste sur cet appareil et n'est pas incluse dans les sauvegardes exportées."
        ),
        Topic(
            "privacy",
            "Confidentialité et entraînement",
            "Saisie et prédiction fonctionnent hors ligne sans compte en ligne obligatoire. Le clavier lit le texte proche du curseur pour saisir, suggérer et modifier. Les fonctions IA et voix en ligne disposent de leurs propres contrôles de consentement et de relecture.\n\nLes sessions privées/mots de passe bloquent les aperçus sensibles, la voix et l'apprentissage. Les six leçons de saisie utilisent un champ local sans éditeur externe ; le texte d’entraînement n’est pas enregistré. La leçon de raccourcis peut ouvrir les outils réels, y compris phrases et notes. Les modifications explicites dans ces outils peuvent être enregistrées ; les aperçus ne sont pas insérés dans une autre application. Les scores de jeux sont des mesures d'entraînement, pas une certification. Les réglages permettent de consulter et d'effacer délibérément vos données personnelles."
        )
    )
}
