/*
 * Runs optional practice lessons on a practice keyboard: accents, editing and recovery, everyday
 * messages, and a menu of single shortcuts. Navigation goes from home or shortcutMenu to start,
 * which resets the per-exercise state, builds the instruction column and attaches a
 * KeyboardSurface whose callbacks feed act. act either changes the OptionalPractice model or
 * records commands in used, and update then decides whether Continue is enabled. The lesson and
 * step fields index into tasks(), which is rebuilt on every call, so every reader of tasks()[step]
 * depends on those two having been set first. Settings are loaded at create and resume: a load
 * failure or private mode closes the screen, and changed settings send the user back home.
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.accents.FrenchAccentsPanel
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.OptionalPractice
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsStore

class OptionalLessonsActivity : Activity() {
    /**
     * One exercise: a bilingual instruction, the starting text given to OptionalPractice, the text
     * the field must equal, commands that must all be credited in used, and whether a character
     * must be inserted through the accents picker.
     */
    private data class Task(
        val en: String,
        val fr: String,
        val seed: String,
        val target: String,
        val commands: Set<Command> = emptySet(),
        val accent: Boolean = false,
    )

    private lateinit var course: GuidedCourse
    private var model = OptionalPractice()
    /**
     * -1 means the home screen, 0 to 2 are the three listed lessons and 3 is the shortcut menu;
     * act ignores all input while this is negative.
     */
    private var lesson = -1
    private var step = 0
    /**
     * Commands credited during the current exercise; start clears it, and update needs it to
     * contain every command of the task.
     */
    private val used = mutableSetOf<Command>()
    /**
     * Set only when the accents picker inserts a character that the model accepts.
     */
    private var picked = false
    /**
     * Counted only outside lesson 3; the time task needs at least two toggles so the user has gone
     * to numbers and back.
     */
    private var numericToggles = 0
    private var paused = false
    /**
     * shift is one-shot and is cleared after accepted text, while caps stays on until LOWERCASE.
     */
    private var shift = false
    private var caps = false
    /**
     * Legend state of the practice keyboard captured in start, so the SYMBOL_LEGENDS task can
     * require a return to it.
     */
    private var initialSymbols = true
    private var symbolToggles = 0

    private lateinit var column: LinearLayout
    private lateinit var display: TextView
    private lateinit var status: TextView
    private lateinit var next: Button
    private var keyboard: KeyboardSurface? = null
    private var picker: FrenchAccentsPanel? = null
    private var demo: LearnGestureView? = null
    private var dialog: AlertDialog? = null
    /**
     * Re-evaluated on every access, so each t call follows the interface language current at that
     * moment.
     */
    private val french get() = InterfaceText.language(this) == "fr"
    private fun t(en: String, fr: String) = if (french) fr else en

    /**
     * The order here defines the step indices of lesson 3, and tasks() maps it one to one, so
     * shortcutTasks()[step] and tasks()[step] always describe the same command.
     */
    private fun shortcutTasks(): List<Triple<Command, String, String>> = listOf(
        Triple(Command.MENU, "Keyboard menu", "Menu du clavier"),
        Triple(Command.EMOJI, "Emoji", "Émojis"),
        Triple(Command.AI_WRITE, "AI Write", "Rédaction IA"),
        Triple(Command.SETTINGS, "Settings", "Réglages"),
        Triple(Command.VOICE, "Voice typing", "Saisie vocale"),
        Triple(Command.SELECT_CUT_ALL, "Cut", "Couper"),
        Triple(Command.COPY, "Copy", "Copier"),
        Triple(Command.PASTE, "Paste", "Coller"),
        Triple(Command.CLIPBOARD, "Clipboard", "Presse-papiers"),
        Triple(Command.NOTEPAD, "Notes", "Notes"),
        Triple(Command.CALCULATOR, "Calculator", "Calculatrice"),
        Triple(Command.REMINDERS, "Reminders", "Rappels"),
        Triple(Command.GAMES, "Games", "Jeux"),
        Triple(Command.TRANSLATE, "Translation", "Traduction"),
        Triple(Command.SYMBOLS, "Symbols picker", "Sélecteur de symboles"),
        Triple(Command.SYMBOL_LEGENDS, "Show / hide symbols", "Afficher / masquer les symboles"),
    )

    /**
     * Built fresh on each call; lesson 2 and any value not listed, including -1, fall to the else
     * branch.
     */
    private fun tasks(): List<Task> = when (lesson) {
        0 -> listOf(
            Task("Open é Accents and choose é.", "Ouvrez é Accents et choisissez é.", "", "é", accent = true),
            Task(
                "Choose œ. The picker also offers more French letters.",
                "Choisissez œ. Le sélecteur propose aussi d’autres lettres françaises.",
                "",
                "œ",
                accent = true,
            ),
            Task(
                "Open é Accents, choose uppercase A, then É.",
                "Ouvrez é Accents, choisissez la majuscule A, puis É.",
                "",
                "É",
                accent = true,
            ),
        )

        // Each task needs the final text and every listed command; reaching the text by other
        // commands leaves Continue disabled.
        1 -> listOf(
            Task(
                "Move left once, delete the extra x, then move right.",
                "Allez une fois à gauche, supprimez le x en trop, puis allez à droite.",
                "saluxt",
                "salut",
                setOf(Command.LEFT, Command.BACKSPACE, Command.RIGHT),
            ),
            Task(
                "Delete the last word, undo, then redo. Only this practice text changes.",
                "Supprimez le dernier mot, annulez, puis rétablissez. Seul ce texte d’exercice change.",
                "salut ami",
                "salut ",
                setOf(Command.DELETE_PREVIOUS_WORD, Command.UNDO, Command.REDO),
            ),
            Task(
                "Select all, copy, move to the end and paste a second copy.",
                "Sélectionnez tout, copiez, allez à la fin, puis collez une deuxième copie.",
                "salut",
                "salutsalut",
                setOf(Command.SELECT_ALL, Command.COPY, Command.DOCUMENT_END, Command.PASTE),
            ),
            Task(
                "Clear the practice text, then undo to recover it.",
                "Effacez le texte d’exercice, puis annulez pour le récupérer.",
                "bonjour",
                "bonjour",
                setOf(Command.DELETE_ALL, Command.UNDO),
            ),
        )

        // Seed and target are both empty, so the text condition in update already holds and
        // completion depends only on used.
        3 -> shortcutTasks().map { (command, en, fr) ->
            if (command == Command.SYMBOL_LEGENDS)
                // The legends task is completed by the toggle counting in act rather than by a
                // single credited command.
                Task(
                    "Show and hide the small symbol hints, then repeat to return to the starting view. Letters stay in place. Only this practice keyboard changes.",
                    "Affichez et masquez les petits symboles, puis répétez pour retrouver la vue initiale. Les lettres restent en place. Seul ce clavier d’exercice change.",
                    "",
                    "",
                    setOf(command),
                )
            else Task(
                "Try the shortcut for $en. This practice only confirms the gesture; it does not open the real tool.",
                "Essayez le raccourci de $fr. Cet exercice confirme seulement le geste ; il n’ouvre pas l’outil réel.",
                "",
                "",
                setOf(command),
            )
        }
        else -> listOf(
            Task(
                "Type this short message, including its apostrophe and punctuation.",
                "Saisissez ce court message avec son apostrophe et sa ponctuation.",
                "",
                "c'est bon, oui?",
            ),
            Task(
                "Type this sample address. Nothing will be sent.",
                "Saisissez cette adresse d’exemple. Rien ne sera envoyé.",
                "",
                "ami@example.com",
            ),
            Task(
                "Switch to numbers for the time, then back to letters.",
                "Passez aux chiffres pour l’heure, puis revenez aux lettres.",
                "",
                "rdv 12:30",
                setOf(Command.NUMERIC),
            ),
            Task(
                "Insert a new line between the two words.",
                "Insérez un retour à la ligne entre les deux mots.",
                "",
                "salut\nami",
                setOf(Command.NEWLINE),
            ),
        )
    }

    /**
     * course is lateinit and is assigned only here and in onResume; home runs only after it is
     * set.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        SafeInsets.configureWindow(this)
        // Any exception from loading becomes null, and null or private mode both end in finish().
        runCatching { SettingsStore(this).load() }.getOrNull()
            ?.takeIf { !it.options.privateMode }
            ?.let {
                course = GuidedCourse(it)
                home()
            } ?: finish()
    }

    /**
     * Tears down the dialog, picker, keyboard and gesture demo of the previous screen before
     * making a fresh column; the column is not shown until page or setContentView.
     */
    private fun base(title: String) {
        dialog?.dismiss()
        dialog = null
        picker?.dispose()
        picker = null
        keyboard?.cancelAll()
        keyboard = null
        demo?.stop()
        demo = null
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(18, 16, 18, 20)
            setBackgroundColor(LearnLessonUi.canvas)
        }
        text(title, 24f).setTypeface(Typeface.DEFAULT_BOLD)
    }

    private fun text(value: String, size: Float = 16f): TextView =
        LearnLessonUi.text(this, value, size).also { column.addView(it) }

    private fun button(value: String, action: () -> Unit): Button = LearnLessonUi
        .button(this, value, true, action).also {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            column.addView(it, LinearLayout.LayoutParams(-1, -2))
        }

    private fun page() {
        // Used for screens without a practice keyboard; the column scrolls inside the safe insets.
        setContentView(ScrollView(this).apply { addView(column); SafeInsets.apply(this) })
    }

    private fun home() {
        // Resetting to -1 makes act ignore stray input and lets onBackPressed leave the activity.
        lesson = -1
        base(t("Everyday skills · Optional", "Gestes du quotidien · Facultatif"))
        button(t("‹ Learn Speed", "‹ Learn Speed")) { finish() }
        text(
            t(
                "Three short lessons, at your pace. Your learning progress stays unchanged. " +
                    "These exercises are not saved.",
                "Trois courtes leçons à votre rythme. Votre progression reste inchangée. " +
                    "Ces exercices ne sont pas enregistrés.",
            ),
        )
        // The list index becomes the lesson number, so this order must match the branches in
        // tasks().
        listOf(
            t("Accents", "Accents"),
            t("Edit and recover", "Modifier et récupérer"),
            t("Everyday messages", "Messages du quotidien"),
        ).forEachIndexed { i, title ->
            button(title) {
                lesson = i
                step = 0
                start()
            }
        }
        button(t("Keyboard shortcuts", "Raccourcis du clavier")) { shortcutMenu() }
        page()
    }

    private fun shortcutMenu() {
        lesson = 3
        base(t("Keyboard shortcuts", "Raccourcis du clavier"))
        button(t("‹ Optional lessons", "‹ Leçons facultatives")) { home() }
        text(
            t(
                "Watch the direction, then try it safely. Current custom assignments take priority. " +
                    "Microphone, AI, saved notes and your clipboard are never opened here.",
                "Regardez la direction, puis essayez sans risque. Vos affectations actuelles sont prioritaires. " +
                    "Le micro, l’IA, les notes et votre presse-papiers ne sont jamais ouverts ici.",
            ),
        )
        // The index becomes step, pointing into the lesson-3 list that tasks() builds.
        shortcutTasks().forEachIndexed { i, (_, en, fr) ->
            button(t(en, fr)) {
                step = i
                start()
            }
        }
        page()
    }

    /**
     * State is reset before base rebuilds the column, and the keyboard is created last because
     * update writes to display, status and next.
     */
    private fun start() {
        dialog?.dismiss()
        picker?.dispose()
        val task = tasks()[step]
        model = OptionalPractice(task.seed)
        used.clear()
        picked = false
        numericToggles = 0
        symbolToggles = 0
        paused = false
        shift = false
        caps = false
        // For example step 0 of a four-task lesson shows 1/4.
        base(t("Practice", "Exercice") + " ${step + 1}/${tasks().size}")
        button(t("‹ Optional lessons", "‹ Leçons facultatives")) { home() }
        text(t(task.en, task.fr))
        if (lesson != 3) text(
            t("Target: ", "Objectif : ") + task.target.replace("\n", " ↵ "),
        )
        else {
            text(shortcutTasks()[step].let { t(it.second, it.third) }, 22f)
            // first() is valid because every lesson-3 task holds exactly one command.
            when (task.commands.first()) {
                Command.SYMBOLS -> text(
                    t(
                        "Symbols opens a picker to choose a character. It is different from showing or hiding the small hints on the keys.",
                        "Symboles ouvre un sélecteur de caractères. Cette action est différente de l’affichage des petits symboles sur les touches.",
                    ),
                )
                Command.SYMBOL_LEGENDS -> text(
                    t(
                        "Use Show symbol hints in the keyboard menu. Space ↑ is available as an optional advanced setting, off by default. Custom assignments take priority. When visible-only typing is enabled, hidden symbols are not entered from hidden gestures.",
                        "Utilisez Afficher les symboles dans le menu du clavier. Espace ↑ est une option avancée, désactivée par défaut. Vos affectations restent prioritaires. Si la saisie visible uniquement est activée, les gestes des symboles masqués ne les saisissent pas.",
                    ),
                )
                Command.SELECT_CUT_ALL -> text(
                    t(
                        "In everyday typing, Cut removes the selection. Without a selection, it may cut the whole field after verification. Practise the direction here first.",
                        "En saisie normale, Couper retire la sélection. Sans sélection, tout le champ peut être coupé après vérification. Entraînez-vous au geste ici.",
                    ),
                )
                Command.PASTE -> text(
                    t(
                        "Paste inserts the current clipboard at the cursor or replaces the selection.",
                        "Coller insère le contenu du presse-papiers au curseur ou remplace la sélection.",
                    ),
                )
                Command.CALCULATOR -> text(
                    t(
                        "Calculator lets you review a result before choosing Insert.",
                        "La calculatrice permet de vérifier le résultat avant de choisir Insérer.",
                    ),
                )
                Command.VOICE -> text(
                    t(
                        "This gesture opens voice typing. Here, no microphone permission or recording is started.",
                        "Ce geste ouvre la saisie vocale. Ici, aucune autorisation du micro ni aucun enregistrement n’est lancé.",
                    ),
                )
                Command.AI_WRITE, Command.TRANSLATE -> text(
                    t(
                        "AI Write and Translate require an AI plan and managed credits. AI access is not connected in this preview. This lesson only practises the shortcut and makes no AI request.",
                        "Rédaction IA et traduction nécessitent un forfait IA et des crédits gérés. L’accès IA n’est pas connecté dans cet aperçu. Cette leçon entraîne seulement le geste, sans requête IA.",
                    ),
                )
                else -> Unit
            }
            // A null route means no key and gesture in the current settings produce this command.
            if (route(Action.Control(task.commands.first())) == null)
                text(
                    t(
                        "No gesture is assigned in this profile. Use the keyboard menu in everyday typing, or assign a shortcut in Settings. Practice controls are available here.",
                        "Aucun geste n’est affecté dans ce profil. Utilisez le menu du clavier, ou affectez un raccourci dans Réglages. Les commandes d’exercice restent disponibles ici.",
                    ),
                )
        }
        if (task.accent) text(
            t(
                "On your everyday keyboard, é Accents appears with a French typing profile. This lesson lets you try the same picker safely.",
                "Sur votre clavier, é Accents apparaît avec un profil de saisie français. Essayez ici le même sélecteur en toute sécurité.",
            ),
        )
        // display and status are replaced on each start; update and act always write to the latest
        // ones.
        display = text("", 22f)
        status = text("")
        button(t("Show me / Replay", "Montrez-moi / Rejouer")) { showHelp() }
        if (task.accent) button("é  Accents") { accents() }
        button(t("Action controls", "Commandes accessibles")) { controls() }
        button(t("Start this exercise again", "Recommencer cet exercice")) { start() }
        // Enabled only by update; on the last task it shows a completion screen without a
        // keyboard, which base has already cancelled.
        next = button(t("Continue", "Continuer")) {
            if (step + 1 < tasks().size) {
                step++
                start()
            } else {
                base(t("Lesson complete", "Leçon terminée"))
                text(
                    t("Well done. Try these skills in your everyday typing.", "Bravo. Utilisez ces gestes dans vos messages quotidiens."),
                )
                button(t("Optional lessons", "Leçons facultatives")) { home() }
                page()
            }
        }
        // Normal keyboard actions go through act; exact-case text skips the shift and caps
        // uppercasing.
        keyboard = KeyboardSurface(this) { act(it) }.also {
            it.onExactCaseText = { text: String -> act(Action.Text(text), exact = true) }
            it.onHideKeyboard = { controls() }
            it.applySettings(course.settings)
            // Read after applySettings so the saved legend setting is what the legends task must
            // return to.
            initialSymbols = it.symbols
            // Show where the practised shortcut lives on the current layout.
            if (lesson == 3)
                route(Action.Control(task.commands.first()))?.also { route ->
                    it.numeric = route.numeric
                    if (route.visibleOnSurface)
                        it.practiceCue = (
                            KeyboardSurface.PracticeCue(route.key, route.gesture, route.numeric)
                        )
                }
        }
        // showHelp runs after update so the demo dialog opens over a fully built screen.
        setContentView(TrainingKeyboardHost(this, column, keyboard!!))
        update()
        showHelp()
    }

    /**
     * Checks run in order: paused or home, lesson-3 special cases, local controls, then the
     * practice model.
     */
    private fun act(action: Action, exact: Boolean = false) {
        if (paused || lesson < 0) return
        // In lesson 3 NUMERIC only flips layers and is never credited.
        if (lesson == 3 && action == Action.Control(Command.NUMERIC)) {
            keyboard?.let { it.numeric = !it.numeric }
            return
        }
        // Example with legends initially shown: the first toggle hides them (count 1, not
        // credited), the second shows them again (count 2, equal to the start, credited); a third
        // toggle withdraws the credit.
        if (lesson == 3 && tasks()[step].commands.first() == Command.SYMBOL_LEGENDS &&
            action == Action.Control(Command.SYMBOL_LEGENDS)
        ) {
            keyboard?.let {
                it.symbols = !it.symbols
                symbolToggles++
            }
            // Done once both views were seen and the keyboard is back to its starting view.
            if (symbolToggles >= 2 && keyboard?.symbols == initialSymbols) {
                used += Command.SYMBOL_LEGENDS
            } else {
                used -= Command.SYMBOL_LEGENDS
            }
            update()
            return
        }
        // Other lesson-3 input never touches the model; only the expected command is credited.
        if (lesson == 3) {
            val expected = tasks()[step].commands.first()
            if (action == Action.Control(expected)) {
                used += expected
                update()
            } else {
                status.text = t(
                    "Try the highlighted shortcut, or replay its direction.",
                    "Essayez le raccourci indiqué, ou rejouez sa direction.",
                )
            }
            return
        }
        // These controls are handled here and never reach the model.
        if (action is Action.Control) when (action.command) {
            Command.NUMERIC -> {
                keyboard?.let { it.numeric = !it.numeric }
                // Credited and counted on every toggle; update also checks the final layer for the
                // time task.
                used += Command.NUMERIC
                numericToggles++
                update()
                return
            }
            // Cycles none, shift, caps, shift, caps; only LOWERCASE returns to none.
            Command.SHIFT -> {
                if (shift) {
                    shift = false
                    caps = true
                } else {
                    shift = true
                    caps = false
                }
                keyboard?.uppercaseLegends = shift || caps
                return
            }
            Command.LOWERCASE -> {
                shift = false
                caps = false
                keyboard?.uppercaseLegends = false
                return
            }
            // The menu and hide gestures open the practice controls instead of leaving the
            // keyboard.
            Command.MENU, Command.HIDE_KEYBOARD -> {
                controls()
                return
            }
            else -> Unit
        }
        // Uppercasing uses the course locale; exact text keeps its case even while shift or caps
        // is on.
        val actual = if ((shift || caps) && action is Action.Text && !exact)
            Action.Text(action.value.uppercase(course.locale))
        else action
        // Commands are credited only when the model accepts them, so a rejected step does not
        // count.
        if (model.act(actual)) {
            if (action is Action.Control) used += action.command
            if (actual is Action.Text) {
                // One-shot shift ends after accepted text; caps keeps the legends uppercase.
                shift = false
                keyboard?.uppercaseLegends = shift || caps
            }
            update()
        } else {
            status.text = t(
                "Use this lesson’s controls or current key gestures.",
                "Utilisez les commandes de cette leçon ou les gestes actuels des touches.",
            )
        }
    }

    private fun update() {
        // A selection is shown in brackets; otherwise a bar marks the cursor, for example text
        // salut with cursor 2 gives sa│lut.
        display.text = if (model.selected) "⟦${model.text}⟧"
        else model.text.substring(0, model.cursor) + "│" + model.text.substring(model.cursor)
        display.contentDescription = t("Practice text: ", "Texte d’exercice : ") + model.text
        val task = tasks()[step]
        // For the time task, lesson 2 step 2, the text must match, NUMERIC must be credited, and
        // at least two toggles must end on the letters layer.
        val done = model.text == task.target &&
            used.containsAll(task.commands) &&
            (!task.accent || picked) &&
            (lesson != 2 || step != 2 || numericToggles >= 2 && keyboard?.numeric == false)
        next.isEnabled = done
        // The legends message comes first, then shortcut confirmation, the general match message,
        // and the default hint.
        status.text =
            if (lesson == 3 && task.commands.first() == Command.SYMBOL_LEGENDS) {
                val legendsVisible = keyboard?.symbols == true
                t(
                    if (legendsVisible) "Symbol hints shown." else "Symbol hints hidden.",
                    if (legendsVisible) "Petits symboles affichés." else "Petits symboles masqués.",
                ) + if (done) t(
                    " Both views practised. Your saved settings are unchanged.",
                    " Les deux vues ont été essayées. Vos réglages enregistrés sont inchangés.",
                ) else t(
                    " Repeat the shortcut to practise both views.",
                    " Répétez le raccourci pour essayer les deux vues.",
                )
            } else if (done && lesson == 3) t(
                "Shortcut recognised. In everyday typing this opens or performs ",
                "Raccourci reconnu. En saisie normale, ce geste ouvre ou effectue ",
            ) + t(shortcutTasks()[step].second, shortcutTasks()[step].third) +
                t(
                    ". Nothing outside practice changed.",
                    ". Rien n’a changé hors de cet exercice.",
                )
            else if (done)
                t("That matches. Continue when ready.", "C’est correct. Continuez quand vous voulez.")
            else t(
                "Only this practice field changes.",
                "Seul ce champ d’exercice est modifié.",
            )
    }

    /**
     * Inserts through model.act directly rather than act, so the chosen character keeps its case
     * and sets picked.
     */
    private fun accents() {
        picker?.dispose()
        FrenchAccentsPanel(
            this,
            false,
            {
                // picked is set only for accepted insertions; a rejected character leaves the task
                // incomplete.
                model.act(Action.Text(it)).also { ok ->
                    if (ok) {
                        picked = true
                        update()
                    }
                }
            },
            { dialog?.dismiss() },
        ).also { panel ->
            picker = panel
            dialog = AlertDialog.Builder(this).setView(panel).create().apply {
                // Closing the dialog in any way disposes the panel and clears picker.
                setOnDismissListener {
                    panel.dispose()
                    picker = null
                }
                show()
            }
        }
    }

    // Finds the first key and gesture that the current settings map to the given action.
    private fun route(action: Action): GuidedCourse.Route? {
        // Search order decides the match: letters layer before numbers, key 0 to 14, then tap,
        // drags, returns and circles; the first hit is returned.
        val gestures = listOf(Gesture.Tap) +
            Direction.entries.map { Gesture.Drag(it) } +
            Direction.entries.map { Gesture.Return(it) } +
            listOf(Gesture.Circle(false), Gesture.Circle(true))
        for (numeric in listOf(false, true))
            for (key in 0 until 15)
                for (gesture in gestures) {
                    if (ConfiguredLayout.resolve(key, gesture, numeric, course.settings, course.locale) != action) continue
                    // Keys 9 to 14 have fixed labels; other keys use their tap text, or the
                    // one-based key number when tapping gives no text, for example key 3 gives 4.
                    val label = when (key) {
                        9 -> "Menu"
                        10 -> "123/ABC"
                        11 -> t("Delete", "Suppr.")
                        12 -> t("Enter", "Entrée")
                        13 -> t("Space", "Espace")
                        14 -> "0"
                        else -> (ConfiguredLayout.resolve(key, Gesture.Tap, numeric, course.settings, course.locale) as? Action.Text)
                            ?.value ?: (key + 1).toString()
                    }
                    return GuidedCourse.Route(
                        key,
                        gesture,
                        numeric,
                        action,
                        label,
                        !course.settings.options.zoom || key < 9,
                    )
                }
        return null
    }

    /**
     * The English text comes from the route; the French sentence is built here from the gesture.
     */
    private fun instruction(r: GuidedCourse.Route): String {
        if (!french) return r.instruction
        if (!r.visibleOnSurface) return "Cette commande est hors de la grille Zoom. Utilisez les commandes accessibles."
        return when (val g = r.gesture) {
            Gesture.Tap -> "Touchez ${r.keyLabel}."
            is Gesture.Drag -> "Partez de ${r.keyLabel}, glissez ${dir(g.direction)}, puis levez le doigt."
            is Gesture.Return -> "Partez de ${r.keyLabel}, glissez ${dir(g.direction)}, revenez par le même chemin, puis levez le doigt."
            is Gesture.Circle -> "Partez de ${r.keyLabel}, tracez un cercle ${if (g.clockwise) "horaire" else "antihoraire"}, puis levez le doigt."
            else -> "Utilisez les commandes accessibles."
        }
    }

    private fun dir(d: Direction) = when (d) {
        Direction.N -> "en haut"
        Direction.NE -> "en haut à droite"
        Direction.E -> "à droite"
        Direction.SE -> "en bas à droite"
        Direction.S -> "en bas"
        Direction.SW -> "en bas à gauche"
        Direction.W -> "à gauche"
        Direction.NW -> "en haut à gauche"
    }

    /**
     * Chooses the next action to demonstrate from the task and current text, then shows it as an
     * animated gesture.
     */
    private fun showHelp() {
        val task = tasks()[step]
        val action = when {
            lesson == 3 -> Action.Control(task.commands.first())
            // Suggests RIGHT once the text matches, LEFT while the cursor is at the end, otherwise
            // BACKSPACE.
            lesson == 1 && step == 0 -> Action.Control(
                if (model.text == task.target) Command.RIGHT
                else if (model.cursor == model.text.length) Command.LEFT else Command.BACKSPACE,
            )
            // First uncredited command in set order; when all are credited this is null and the
            // fallback message shows.
            lesson == 1 -> task.commands.firstOrNull { it !in used }?.let(Action::Control)
            else -> {
                // Next expected character of the target, if the text typed so far still matches it.
                val next = task.target.startsWith(model.text).takeIf { it }?.let {
                    val codePoints = task.target.codePoints().toArray()
                    codePoints.getOrNull(model.text.codePointCount(0, model.text.length))
                        ?.let { String(Character.toChars(it)) }
                }
                when {
                    // Text that no longer prefixes the target is first corrected with BACKSPACE.
                    !task.target.startsWith(model.text) -> Action.Control(Command.BACKSPACE)
                    // When the time is typed but the numbers layer is still shown, suggests
                    // switching back.
                    lesson == 2 && step == 2 && model.text == task.target && keyboard?.numeric == true ->
                        Action.Control(Command.NUMERIC)
                    next == "\n" -> Action.Control(Command.NEWLINE)
                    next == " " -> Action.Control(Command.SPACE)
                    // When the character lives on the other layer, the layer switch is shown
                    // before the character itself.
                    next != null -> course.routeFor(next)?.takeIf { it.numeric != keyboard?.numeric }?.let { Action.Control(Command.NUMERIC) } ?: Action.Text(next)
                    else -> null
                }
            }
        }
        // Accent tasks show a text hint and no gesture demo.
        if (task.accent) {
            status.text = t("Tap é Accents. Choose a letter; use A for uppercase or More letters.", "Touchez é Accents. Choisissez une lettre ; utilisez A pour les majuscules ou Autres lettres.")
            return
        }
        val route = action?.let { route(it) }
        if (route == null) {
            status.text = t("Use Action controls for this step, or reset and try again.", "Utilisez les commandes accessibles pour cette étape, ou recommencez.")
            return
        }
        demo?.stop()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@OptionalLessonsActivity).apply {
                text = (if (route.numeric) t("Numbers layer. ", "Couche numérique. ") else "") + instruction(route)
                textSize = 17f
            })
        }
        val reducedMotion = course.settings.options.reduceMotion
        LearnGestureView(this, route, reducedMotion).also { view ->
            view.contentDescription = instruction(route)
            demo = view
            content.addView(
                view,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (200 * resources.displayMetrics.density).toInt(),
                ),
            )
            // The positive button has no listener, so it only closes the dialog; the dismiss
            // listener stops the animation.
            val dialog = AlertDialog.Builder(this).setView(content)
                .setPositiveButton(t("Try it", "Essayer"), null)
                .create()
            dialog.setOnDismissListener { view.stop() }
            dialog.show()
            view.replay()
            // Kept so base and onPause can dismiss it.
            this.dialog = dialog
        }
    }

    private fun controls() {
        // In lesson 3 the positive button runs the expected command through act, so it is credited
        // like the gesture.
        if (lesson == 3) {
            dialog = AlertDialog.Builder(this)
                .setTitle(t("Practice only", "Exercice seulement"))
                .setMessage(
                    if (tasks()[step].commands.first() == Command.SYMBOL_LEGENDS)
                        t(
                            "This changes only the practice keyboard’s symbol hints. It does not save a setting.",
                            "Cette action change seulement les petits symboles du clavier d’exercice, sans enregistrer de réglage.",
                        )
                    else t(
                        "This button simulates the action without opening real tools or content.",
                        "Ce bouton simule l’action sans ouvrir d’outil ou de contenu réel.",
                    ),
                )
                .setPositiveButton(t(shortcutTasks()[step].second, shortcutTasks()[step].third)) { _, _ ->
                    act(Action.Control(tasks()[step].commands.first()))
                }
                .setNeutralButton(t("Switch letters / numbers", "Lettres / chiffres")) { _, _ -> act(Action.Control(Command.NUMERIC)) }
                .setNegativeButton(t("Cancel", "Annuler"), null)
                .show()
            return
        }
        // commands, en and fr are parallel lists: the tapped index picks commands[i], so all three
        // must keep the same order and length.
        val commands = listOf(
            Command.LEFT,
            Command.RIGHT,
            Command.DOCUMENT_END,
            Command.BACKSPACE,
            Command.DELETE_PREVIOUS_WORD,
            Command.SELECT_ALL,
            Command.COPY,
            Command.PASTE,
            Command.DELETE_ALL,
            Command.UNDO,
            Command.REDO,
            Command.NEWLINE,
            Command.NUMERIC,
        )
        val en = listOf(
            "Move left",
            "Move right",
            "Move to end",
            "Delete character",
            "Delete previous word",
            "Select all",
            "Copy locally",
            "Paste locally",
            "Clear practice text",
            "Undo",
            "Redo",
            "New line",
            "Switch letters / numbers",
        )
        val fr = listOf(
            "Aller à gauche",
            "Aller à droite",
            "Aller à la fin",
            "Supprimer un caractère",
            "Supprimer le mot précédent",
            "Tout sélectionner",
            "Copier ici",
            "Coller ici",
            "Effacer l’exercice",
            "Annuler",
            "Rétablir",
            "Nouvelle ligne",
            "Lettres / chiffres",
        )
        dialog = AlertDialog.Builder(this)
            .setTitle(t("Practice controls", "Commandes d’exercice"))
            .setItems((if (french) fr else en).toTypedArray()) { _, i -> act(Action.Control(commands[i])) }
            .setNeutralButton(t("Choose a character", "Choisir un caractère")) { _, _ ->
                val chars = tasks()[step].target.codePoints().toArray().map { String(Character.toChars(it)) }.distinct()
                dialog = AlertDialog.Builder(this)
                    .setTitle(t("Practice characters", "Caractères d’exercice"))
                    .setItems(chars.map { if (it == " ") t("Space", "Espace") else if (it == "\n") t("New line", "Nouvelle ligne") else it }.toTypedArray()) { _, i ->
                        if (chars[i] == "\n") act(Action.Control(Command.NEWLINE))
                        else act(Action.Text(chars[i]), exact = true)
                    }
                    .show()
            }
            .show()
    }

    /**
     * paused blocks act while the keyboard, demo, dialog and picker are torn down.
     */
    override fun onPause() {
        paused = true
        keyboard?.cancelAll()
        demo?.stop()
        dialog?.dismiss()
        picker?.dispose()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Settings are reloaded because they may have changed while the screen was hidden; failure
        // or private mode closes the screen.
        val fresh = runCatching { SettingsStore(this).load() }.getOrNull()
        if (fresh == null || fresh.options.privateMode) {
            finish()
            return
        }
        // Changed settings rebuild the course and return home, since the current routes and
        // keyboard reflect the old ones.
        if (::course.isInitialized && GuidedCourse(fresh).fingerprint != course.fingerprint) {
            course = GuidedCourse(fresh)
            home()
        }
        // Cleared last, after any rebuild, so input is accepted again.
        paused = false
    }

    /**
     * Releases the keyboard gestures, the demo animation and the picker.
     */
    override fun onDestroy() {
        keyboard?.cancelAll()
        demo?.stop()
        picker?.dispose()
        super.onDestroy()
    }

    @Deprecated("Android compatibility")
    override fun onBackPressed() {
        // From any lesson or the shortcut menu, back returns home; from home it leaves the
        // activity.
        if (lesson >= 0) home() else super.onBackPressed()
    }
}
