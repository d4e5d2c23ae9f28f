/*
 * Builds a bilingual (English or French) screen that either introduces a group of tool
 * demonstrations or plays one of them. In demo mode it picks the skill at index guide and resolves
 * its gesture route from the settings. With no route it shows the sample result at once; with a
 * route it shows a keyboard that takes no input, replays the gesture cue, then reveals the sample
 * result after a delay. The replay routine, stop and onDetachedFromWindow share the pending
 * reveal, the stopped flag and the keyboard, and after stop no further replay or reveal takes
 * effect. Back and forward actions come in as callbacks, and the forward label depends on intro
 * and on whether guide is the last index.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.ShortcutCourse
import com.braberia.speedkeyboard.core.training.ToolTours
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets

/**
 * guide is zero-based and is read only when intro is false; it must then lie within
 * ToolTours.skills(group), or skills[guide] throws.
 */
class ToolTourView(context: Context, group: ToolTours.Group, guide: Int, settings: AppSettings, intro: Boolean, back: () -> Unit, next: () -> Unit) : LinearLayout(context) {
    /**
     * Holds the most recently posted reveal so that a new replay or stop can cancel it before it
     * fires.
     */
    private var showResult: Runnable? = null
    /**
     * Set by stop and never cleared. After that, replay returns at once and any reveal that still
     * runs leaves the views unchanged.
     */
    private var stopped = false
    /**
     * Computed once; t, caption and the titles all choose their text from this flag.
     */
    private val fr = InterfaceText.language(context) == "fr"
    /**
     * Stays null on the intro screen and for unassigned shortcuts, so stop then has no keyboard
     * replay to halt.
     */
    private var keyboard: KeyboardSurface? = null

    init {
        orientation = VERTICAL; tag = "tool-tour"; setBackgroundColor(LearnLessonUi.canvas)
        SafeInsets.apply(this)
        // Assigned only in the branch that shows a demo keyboard; the footer adds it only when it
        // is non-null.
        var replayButton: View? = null
        val content = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(4)) }
        // Creates a padded text line and appends it to the scrolling content.
        fun text(source: String, size: Float = 16f, color: Int = LearnLessonUi.ink) = LearnLessonUi.text(context, source, size, color).apply {
            setPadding(0, dp(2), 0, dp(2))
            content.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) })
        }
        text(if (fr) group.fr else group.en, 23f).apply { tag = "tour-title"; typeface = Typeface.DEFAULT_BOLD }
        val skills = ToolTours.skills(group)
        if (intro) {
            // With four skills in the group this reads "4 demonstrations".
            text(t("${skills.size} demonstrations", "${skills.size} démonstrations"), 14f, LearnLessonUi.muted)
            text(t("Just watch how these shortcuts work. You don’t need to practise along.", "Regardez ces raccourcis. Vous n’avez pas besoin de les reproduire."), 19f)
            text(t("Watch the orange gesture, then see an example. Continue whenever you’re ready. Nothing here changes your real content.", "Regardez le geste orange, puis un exemple. Continuez à votre rythme. Votre contenu réel ne sera pas modifié."))
        } else {
            // guide is shown one-based below: guide 2 in a group of 5 reads "Guide 3 of 5".
            val skill = skills[guide]
            // A null route means the shortcut has no gesture in the current layout, which selects
            // the branch without a keyboard.
            val route = ShortcutCourse.route(skill, settings)
            text(t("Guide ${guide + 1} of ${skills.size}", "Guide ${guide + 1} sur ${skills.size}"), 14f, LearnLessonUi.muted)
            text(if (fr) skill.fr else skill.en, 21f).apply { tag = "tour-exercise-title"; typeface = Typeface.DEFAULT_BOLD }
            // first is the explanation line and second is the illustrative result shown in the
            // card.
            val sample = example(skill.command, fr)
            text(sample.first)
            val demonstration = text(t("Demo • sample content", "Démo • contenu fictif"), 14f, LearnLessonUi.muted)
            // INVISIBLE rather than GONE keeps the card's space, so revealing it later does not
            // shift the layout.
            val result = text(sample.second, 18f).apply { tag = "tour-result"; background = LearnLessonUi.card(context); setPadding(dp(14), dp(8), dp(14), dp(8)); visibility = View.INVISIBLE }
            // With no gesture to animate, the result is shown immediately, and neither a keyboard
            // nor a replay button is created.
            if (route == null) {
                text(t("This shortcut is not assigned in your current layout. You can still explore its purpose and continue.", "Ce raccourci n’est pas affecté dans votre disposition. Vous pouvez découvrir son utilité et continuer."))
                result.text = sample.second
                result.visibility = View.VISIBLE
                text(t("Just watch. No need to practise along.", "Regardez simplement. Inutile de reproduire les gestes."), 13f, LearnLessonUi.muted).tag = "tour-observe-hint"
            } else {
                // The surface gets an empty callback, is disabled and is hidden from
                // accessibility, and its own touch listener consumes every event.
                val surface = (KeyboardSurface(context) {}).apply {
                    applySettings(settings); isEnabled = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    setOnTouchListener { _, _ -> true }
                    // The cue set here is the one that replay reads back with a non-null
                    // assertion.
                    practiceCue = KeyboardSurface.PracticeCue(route.key, route.gesture, route.numeric)
                }
                keyboard = surface
                // The orange colour matches the intro text, which tells the reader to watch the
                // orange gesture.
                text(caption(route), 16f, Color.rgb(180, 83, 9)).tag = "tour-gesture"
                text(t("Just watch. No need to practise along.", "Regardez simplement. Inutile de reproduire les gestes."), 13f, LearnLessonUi.muted).tag = "tour-observe-hint"
                // A transparent overlay swallows every touch so the demo keyboard stays non-interactive.
                val keyboardFrame = FrameLayout(context).apply { tag = "tour-keyboard"; addView(surface, FrameLayout.LayoutParams(-1, -2)); addView(View(context).apply { isClickable = true; setOnTouchListener { _, _ -> true } }, FrameLayout.LayoutParams(-1, -1)) }
                content.addView(keyboardFrame, LinearLayout.LayoutParams(-1, -2))
                // Plays the cue slowly, then reveals the sample result after the gesture has been shown.
                fun replay() {
                    // Once stop has run, neither the Replay button nor the posted first replay
                    // restarts the animation.
                    if (stopped) return
                    // Cancelling the earlier reveal keeps repeated taps from stacking results. If
                    // Replay is tapped 3 s into the cue, the first reveal is dropped and the
                    // result appears 5.7 s after the second tap.
                    showResult?.let { removeCallbacks(it) }
                    result.visibility = View.INVISIBLE
                    // The assertion holds because practiceCue was assigned when the surface was
                    // built.
                    surface.replayPracticeCueSlowly(surface.practiceCue!!)
                    // The reveal checks stopped again because stop can run between posting and
                    // execution. It also relabels the demo caption to describe the result.
                    val reveal = Runnable { if (!stopped) { result.text = sample.second; result.visibility = View.VISIBLE; demonstration.text = t("Demo • what opens or changes", "Démo • résultat du geste") } }
                    showResult = reveal
                    // With reduce motion on, the delay is 0 ms and the result appears on the next
                    // message-loop pass instead of after 5.7 s.
                    postDelayed(reveal, if (settings.options.reduceMotion) 0L else 5_700L)
                }
                replayButton = LearnLessonUi.styledButton(context, t("Replay slowly", "Rejouer lentement"), false, false) { replay() }.apply { tag = "tour-replay" }
                // Posting defers the first replay until the view's message queue runs it, after
                // construction has finished.
                post { replay() }
            }
        }
        // A height of 0 with weight 1 makes the scroll area take all the height left above the
        // footer.
        addView(ScrollView(context).apply { tag = "tour-scroll"; isFillViewport = true; addView(content) }, LayoutParams(-1, 0, 1f))
        val buttons = LinearLayout(context).apply { orientation = VERTICAL; tag = "tour-footer"; setPadding(dp(12), dp(4), dp(12), dp(8)) }
        replayButton?.let { buttons.addView(it, LayoutParams(-1, -2).apply { bottomMargin = dp(6) }) }
        val previous = LearnLessonUi.styledButton(context, t("Back", "Retour"), false, false, back).apply { tag = "tour-back" }
        // In a group of five skills, guide 4 gets "Finish lesson" and guides 0 to 3 get
        // "Continue".
        val label = if (intro) t("Start lesson", "Commencer la leçon") else if (guide == skills.lastIndex) t("Finish lesson", "Terminer la leçon") else t("Continue", "Continuer")
        val forward = LearnLessonUi.styledButton(context, label, true, true, next).apply { tag = "tour-continue" }
        buttons.addView(LearnLessonUi.actionRow(context, previous, forward), LayoutParams(-1, -2))
        addView(buttons, LayoutParams(-1, -2))
    }

    /**
     * Returns the French string when the interface language is French, otherwise the English one.
     */
    private fun t(en: String, fre: String) = if (fr) fre else en
    /**
     * The argument is in density-independent units and the result is truncated: 16 at density 2.0
     * gives 32 pixels, and 3 at 1.5 gives 4.
     */
    private fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()

    /**
     * Calling stop more than once does no harm. It cancels the pending reveal and halts the
     * keyboard replay, so nothing posted later updates a detached view.
     */
    fun stop() { stopped = true; showResult?.let(::removeCallbacks); keyboard?.stopPracticeReplay() }
    /**
     * Stopping before the superclass detaches ensures no reveal or cue replay is left running once
     * the view leaves the window.
     */
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }

    /**
     * Builds the instruction line under the title. In French only the Hand, Enter, Space and
     * Delete labels are translated, and other key labels pass through unchanged.
     */
    private fun caption(route: GuidedCourse.Route): String {
        val keyName = if (fr) when (route.keyLabel) { "Hand" -> "Main"; "Enter" -> "Entrée"; "Space" -> "Espace"; "Delete" -> "Supprimer"; else -> route.keyLabel } else route.keyLabel
        // Maps each of the eight compass directions to its arrow glyph; for example, Direction.SW
        // becomes ↙.
        fun arrow(value: Direction) = when (value) { Direction.N -> "↑"; Direction.NE -> "↗"; Direction.E -> "→"; Direction.SE -> "↘"; Direction.S -> "↓"; Direction.SW -> "↙"; Direction.W -> "←"; Direction.NW -> "↖" }
        // Tap, Hold, Drag and Return get generated sentences, and any other gesture falls back to
        // the route's own instruction text.
        return when (val gesture = route.gesture) {
            Gesture.Tap -> t("Tap $keyName.", "Touchez $keyName.")
            Gesture.Hold -> t("Hold $keyName.", "Maintenez $keyName.")
            is Gesture.Drag -> t("Slide ${arrow(gesture.direction)} from $keyName.", "Glissez ${arrow(gesture.direction)} depuis $keyName.")
            is Gesture.Return -> t("Slide ${arrow(gesture.direction)} from $keyName, then return to $keyName.", "Glissez ${arrow(gesture.direction)} depuis $keyName, puis revenez sur $keyName.")
            else -> route.instruction
        }
    }

    /**
     * Returns the explanation and the sample result for a command in the chosen language; commands
     * not listed get the generic "Explore this tool." pair.
     */
    private fun example(command: Command, french: Boolean): Pair<String, String> {
        // The fr parameter here shadows the class field, and the choice depends only on french.
        // exampleFr defaults to example, so samples such as the emoji row and the calculator sum
        // are shared by both languages.
        fun pack(en: String, fr: String, example: String, exampleFr: String = example) =
            if (french) fr to exampleFr else en to example
        return when (command) {
            Command.SHIFT -> pack("Use the shown gesture once to arm Shift; repeat BEFORE typing to lock capitals.", "Effectuez le geste une fois pour activer Maj ; répétez-le AVANT de taper pour verrouiller.", "Once → next letter: A, then a\nTwice before typing → A A A\nReset to lowercase → a a a", "Une fois → A, puis a\nDeux fois avant de taper → A A A\nRéinitialiser → a a a")
            Command.LOWERCASE -> pack("Use the shown gesture to disarm Shift AND caps lock.", "Effectuez le geste pour désactiver Maj ET le verrouillage.", "A A A → reset → a a a", "A A A → réinitialiser → a a a")
            Command.NUMERIC -> pack("Switch between letters and numbers.", "Passez des lettres aux chiffres.", "123 → 1 2 3 4 5 6 7 8 9 0\nABC → letters", "123 → 1 2 3 4 5 6 7 8 9 0\nABC → lettres")
            Command.MENU -> pack("Find the keyboard’s tools in one menu.", "Retrouvez les outils dans un menu.", "Keyboard actions\nNotepad · Calculator · Settings", "Actions du clavier\nBloc-notes · Calculatrice · Paramètres")
            Command.HIDE_KEYBOARD -> pack("Make room to see your app.", "Libérez de la place dans votre application.", "Keyboard hidden\nTap a text field to type again.", "Clavier masqué\nTouchez un champ de texte pour écrire.")
            Command.INPUT_METHOD_PICKER -> pack("Choose another installed keyboard.", "Choisissez un autre clavier installé.", "Choose keyboard\nSpeed Keyboard · Other keyboard", "Choisir un clavier\nSpeed Keyboard · Autre clavier")
            Command.SYMBOLS -> pack("Find extra symbols.", "Trouvez des symboles supplémentaires.", "Symbols\n©  ™  €  ±  ✓", "Symboles\n©  ™  €  ±  ✓")
            Command.EMOJI -> pack("Choose an emoji for your message.", "Choisissez un émoji pour votre message.", "😀  😊  ❤️  👍  🎉")
            Command.SETTINGS -> pack("Adjust your keyboard preferences.", "Réglez les préférences du clavier.", "Settings\nAppearance · Typing · Privacy", "Paramètres\nApparence · Saisie · Confidentialité")
            Command.LEARN_SPEED -> pack("Return to your learning path.", "Retrouvez votre parcours.", "Learn Speed\nLessons · Learning progress", "Apprendre Speed\nLeçons · Progression")
            Command.COPY -> pack("Copy selected text without removing it.", "Copiez la sélection sans l’effacer.", "Selected: Hello\nCopied: Hello", "Sélection : Bonjour\nCopié : Bonjour")
            Command.SELECT_CUT_ALL -> pack("Move selected text to the clipboard; without a selection, the keyboard verifies the whole field first.", "Déplacez la sélection dans le presse-papiers ; sans sélection, le clavier vérifie d’abord le champ entier.", "Hello friend → friend\nCut: Hello", "Bonjour ami → ami\nCoupé : Bonjour")
            Command.PASTE -> pack("Insert copied text.", "Insérez le texte copié.", "Hello → Hello friend", "Bonjour → Bonjour ami")
            Command.SELECT_COPY_ALL -> pack("Copy the whole text field.", "Copiez tout le champ.", "Hello friend\nAll text copied", "Bonjour ami\nTout le texte copié")
            Command.CLIPBOARD -> pack("Browse saved clipboard items.", "Parcourez l’historique du presse-papiers.", "Clipboard history\nHello friend\nMeeting at 10", "Historique\nBonjour ami\nRéunion à 10 h")
            Command.UNDO -> pack("Reverse a recent keyboard edit when available.", "Annulez une modification récente si disponible.", "Hello! → Hello", "Bonjour ! → Bonjour")
            Command.REDO -> pack("Restore an edit you just undid.", "Rétablissez la modification annulée.", "Hello → Hello!", "Bonjour → Bonjour !")
            Command.PHRASES -> pack("Reuse a saved phrase.", "Réutilisez une phrase enregistrée.", "Phrases\nThank you!\nSee you soon.", "Phrases\nMerci !\nÀ bientôt.")
            Command.MACROS -> pack("Expand a short trigger into saved text.", "Développez un raccourci en texte enregistré.", "brb → Be right back", "adr → mon adresse enregistrée")
            Command.NOTEPAD -> pack("Keep useful text in your notes.", "Gardez du texte dans vos notes.", "Notepad\nShopping list\nBread · Milk", "Bloc-notes\nCourses\nPain · Lait")
            Command.CALCULATOR -> pack("Calculate without leaving the keyboard.", "Calculez sans quitter le clavier.", "12 + 8 = 20")
            Command.CALENDAR -> pack("Look up and choose a date.", "Consultez et choisissez une date.", "Calendar\nMon  Tue  Wed  Thu  Fri\n  1      2       3      4      5", "Calendrier\nLun  Mar  Mer  Jeu  Ven\n  1      2       3      4      5")
            Command.REMINDERS -> pack("Create a reminder for later.", "Créez un rappel.", "Reminder\nCall Sam · Tomorrow at 10", "Rappel\nAppeler Sam · Demain à 10 h")
            Command.VOICE -> pack("Open voice input; recording requires permission and a deliberate start.", "Ouvrez la dictée ; l’enregistrement nécessite une autorisation et un démarrage explicite.", "Sample speech: See you tomorrow\nSample text: See you tomorrow", "Voix fictive : À demain\nTexte fictif : À demain")
            Command.TRANSLATE -> pack("Open translation for your text.", "Ouvrez la traduction de texte.", "Hello → Bonjour\nIllustration only; managed AI is unavailable.", "Hello → Bonjour\nIllustration ; IA gérée indisponible.")
            Command.AI_WRITE -> pack("Open writing assistance.", "Ouvrez l’aide à la rédaction.", "Draft → Writing suggestions\nIllustration only; managed AI is unavailable.", "Brouillon → Suggestions\nIllustration ; IA gérée indisponible.")
            Command.GAMES -> pack("Practise typing through games.", "Entraînez-vous avec des jeux.", "Games\nChoose a practice game", "Jeux\nChoisissez un jeu")
            Command.AI_ACCOUNT -> pack("See information about optional AI plans.", "Consultez les forfaits IA facultatifs.", "AI plans\nPurchases are disabled in this preview.", "Forfaits IA\nAchats désactivés dans cet aperçu.")
            else -> pack("Explore this tool.", "Découvrez cet outil.", "Demo", "Démo")
        }
    }
}
