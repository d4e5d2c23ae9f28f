/*
 * Holds the guided-course catalogue of shortcut skills and, for each one, finds where the user can
 * trigger it on the keyboard. Each Skill pairs a Command with labels and help texts, and the list
 * fixes the order of the skills. route resolves every candidate gesture on every key against
 * sandboxed settings and returns the first key and gesture whose action is the skill's command. It
 * also builds a short caption for that key. matches is the check applied to an action the user
 * actually produced, and it uses the same equality test that route uses.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.config.AppSettings
import java.util.Locale

/**
 * Shortcut skills for the guided course, each with English and French
 * labels and help texts.
 */
object ShortcutCourse {
    /**
     * en and fr are the English and French labels, and help and aide are the matching English and
     * French explanations; which pair is shown is left to the caller.
     */
    data class Skill(
        val command: Command,
        val en: String,
        val fr: String,
        val help: String,
        val aide: String,
    )

    /**
     * Each command appears in exactly one entry, so a command maps to at most one skill, and list
     * order is the order the entries are declared in.
     */
    val skills: List<Skill> = listOf(
        Skill(Command.SHIFT, "Arm Shift and lock capitals", "Activer Maj et verrouiller les majuscules", "Use the shown Shift gesture once for the next letter. Repeat it before typing to lock capitals. Use Reset to lowercase to disarm both.", "Effectuez le geste Maj une fois pour la prochaine lettre. Répétez-le avant de taper pour verrouiller les majuscules. Réinitialisez en minuscules pour tout désactiver."),
        Skill(Command.LOWERCASE, "Disarm capitals", "Désactiver les majuscules", "Use the shown reset gesture to clear both Shift and caps lock. Following letters are lowercase.", "Effectuez le geste de réinitialisation pour désactiver Maj et le verrouillage. Les lettres suivantes seront minuscules."),
        Skill(Command.PHRASES, "Phrases", "Phrases", "Opens your saved phrases. The picker opens; choosing a phrase previews it without inserting into another app.", "Ouvre vos phrases enregistrées. Le sélecteur s’ouvre ; choisir une phrase affiche un aperçu sans insertion externe."),
        Skill(Command.MACROS, "Macros", "Macros", "Opens your macros. The picker opens; choosing a macro previews it without running it.", "Ouvre vos macros. Le sélecteur s’ouvre ; choisir une macro affiche un aperçu sans exécution."),
        Skill(Command.GAMES, "Games", "Jeux", "Opens practice games. Scores are practice measures, not certification.", "Ouvre les jeux d’entraînement. Les scores ne sont pas une certification."),
        Skill(Command.REMINDERS, "Reminders", "Rappels", "Opens reminders. Creating a reminder is a separate, deliberate action.", "Ouvre les rappels. Leur création reste une action distincte."),
        Skill(Command.NOTEPAD, "Notepad", "Bloc-notes", "Opens your notes. The notebook opens; editing or deleting a note is a separate action.", "Ouvre vos notes. Le bloc-notes s’ouvre ; modifier ou supprimer une note reste une action distincte."),
        Skill(Command.CALCULATOR, "Calculator", "Calculatrice", "Opens Calculator. In this lesson, selection previews the result locally; no other app receives it.", "Ouvre la calculatrice. Dans cette leçon, le résultat est affiché localement, sans insertion externe."),
        Skill(Command.LEARN_SPEED, "Learn Speed", "Apprendre Speed", "Opens this learning path. Back returns to this practice.", "Ouvre ce parcours. Retour ramène à cet exercice."),
        Skill(Command.CALENDAR, "Calendar", "Calendrier", "Opens Calendar. In this lesson, a selected date is previewed locally.", "Ouvre le calendrier. Dans cette leçon, la date choisie est affichée localement."),
        Skill(Command.SYMBOLS, "Symbols", "Symboles", "Opens the symbol picker. Search or choose a character; this lesson previews it locally.", "Ouvre le sélecteur de symboles. Recherchez ou choisissez un caractère ; la leçon en affiche un aperçu local."),
        Skill(Command.MENU, "Keyboard actions", "Actions du clavier", "Opens the actions menu. Follow the gesture shown for your current profile.", "Ouvre le menu d’actions. Suivez le geste indiqué pour votre profil actuel."),
        Skill(Command.HIDE_KEYBOARD, "Hide keyboard", "Masquer le clavier", "A tap on the hand key hides the real keyboard. Practice keeps it visible.", "Un appui sur la touche main masque le clavier réel. Ici il reste visible."),
        Skill(Command.INPUT_METHOD_PICKER, "Switch keyboard", "Changer de clavier", "Hold the hand key to choose another Android keyboard. This practice never opens Android settings.", "Maintenez la touche main pour choisir un autre clavier Android. Cet exercice n’ouvre pas les réglages Android."),
        Skill(Command.NUMERIC, "Numbers / letters", "Chiffres / lettres", "Tap 123 to switch to numbers; tap ABC to return to letters.", "Touchez 123 pour les chiffres, puis ABC pour revenir aux lettres."),
        Skill(Command.SELECT_CUT_ALL, "Cut", "Couper", "Cuts a verified selection, or the whole field after verification when nothing is selected. Check the result before repeating.", "Coupe une sélection vérifiée, ou tout le champ après vérification sans sélection. Vérifiez avant de répéter."),
        Skill(Command.COPY, "Copy", "Copier", "Copies selected text. Use the copy-all return gesture for the whole field.", "Copie le texte sélectionné. Utilisez le geste aller-retour Tout copier pour tout le champ."),
        Skill(Command.SELECT_COPY_ALL, "Copy all", "Tout copier", "Copies the whole field in normal use. Follow the gesture shown for your profile; this lesson never copies text.", "Copie tout le champ en usage normal. Suivez le geste de votre profil ; cette leçon ne copie aucun texte."),
        Skill(Command.PASTE, "Paste", "Coller", "Pastes eligible clipboard content. No real clipboard is accessed in this exercise.", "Colle le contenu admissible du presse-papiers. Cet exercice n’y accède jamais."),
        Skill(Command.CLIPBOARD, "Clipboard history", "Historique du presse-papiers", "Opens Clipboard in normal use. Follow your profile’s gesture. History and retention are separate settings.", "Ouvre le presse-papiers en usage normal. Suivez le geste de votre profil. Historique et conservation ont leurs réglages."),
        Skill(Command.TRANSLATE, "Translate", "Traduire", "Opens translation. Managed AI is disconnected in this preview; this exercise does not send text.", "Ouvre la traduction. L’IA gérée est déconnectée dans cet aperçu ; cet exercice n’envoie aucun texte."),
        Skill(Command.VOICE, "Voice to text", "Dictée vocale", "Opens voice input. Recording needs microphone permission and an explicit start; this exercise never records.", "Ouvre la dictée. L’enregistrement nécessite l’autorisation du micro et un démarrage explicite ; ici rien n’est enregistré."),
        Skill(Command.UNDO, "Undo", "Annuler", "Reverses a verified recent keyboard edit in the current field, when available.", "Annule une modification récente vérifiée du clavier dans le champ actuel, si disponible."),
        Skill(Command.REDO, "Redo", "Rétablir", "Reapplies a verified edit after Undo, when available.", "Rétablit une modification vérifiée après Annuler, si disponible."),
        Skill(Command.EMOJI, "Emoji", "Émojis", "Opens the emoji picker. The receiving app decides how an inserted emoji looks.", "Ouvre les émojis. L’application destinataire décide de leur apparence."),
        Skill(Command.AI_WRITE, "AI Write", "Rédaction IA", "Opens AI Write. Managed AI is unavailable in this preview; practice never sends text or spends credits.", "Ouvre la rédaction IA. L’IA gérée est indisponible ici ; l’exercice n’envoie rien et ne dépense aucun crédit."),
        Skill(Command.SETTINGS, "Settings", "Paramètres", "Opens keyboard settings. Changes made explicitly in Settings are saved.", "Ouvre les paramètres. Les modifications explicites dans les paramètres sont enregistrées."),
        Skill(Command.AI_ACCOUNT, "AI Upgrade", "Passer à AI Pro", "Follow the gesture shown for your profile. Plans are informational; purchases remain disabled.", "Suivez le geste indiqué pour votre profil. Les forfaits sont informatifs ; les achats restent désactivés."),
    )

    /**
     * Finds the first key and gesture in the sandboxed layout that triggers
     * the skill's command, or null when none does.
     */
    fun route(skill: Skill, source: AppSettings): GuidedCourse.Route? {
        // Routing reads the settings returned by GuidedCourse.sandboxSettings rather than source
        // directly, so the key it reports is the one that resolves under those settings.
        val settings = GuidedCourse.sandboxSettings(source)
        // The active layout's tag becomes the locale passed to every resolve call, so keys are
        // looked up for the layout's language.
        val locale = Locale.forLanguageTag(settings.configuration.active.layoutTag)
        // The build order sets the search priority: Tap first, then one Drag per Direction entry,
        // then one Return per entry, and Hold last, giving 2 + 2 × the number of directions
        // gestures in all.
        val gestures = buildList<Gesture> {
            add(Gesture.Tap)
            addAll(Direction.entries.map { Gesture.Drag(it) })
            addAll(Direction.entries.map { Gesture.Return(it) })
            add(Gesture.Hold)
        }
        // Gesture is the outer loop, so a tap on key 13 is found before a drag on key 0; the
        // cheapest gesture wins over the lowest key index.
        for (gesture in gestures) {
            // Keys are probed by index from 0 to 13.
            for (hit in 0 until 14) {
                // The third argument is false here and in the other resolve call, and the returned
                // Route is built with the same value.
                val action = ConfiguredLayout.resolve(hit, gesture, false, settings, locale)
                // With zoom on, only the first nine keys count.
                if (action == Action.Control(skill.command) &&
                    (!settings.options.zoom || hit < 9)
                ) {
                    // The caption always comes from the key's plain tap action, whichever gesture
                    // matched, because that is what the key shows.
                    val base = ConfiguredLayout.resolve(hit, Gesture.Tap, false, settings, locale)
                    // Text is used only when it is exactly one code point, so an emoji made of a
                    // surrogate pair still counts. Anything longer falls back to the 1-based key
                    // number; for example, "ab" on hit 4 gives "5".
                    val text = when (base) {
                        is Action.Text -> base.value.takeIf { it.codePointCount(0, it.length) == 1 }
                            ?: ((hit + 1).toString())
                        is Action.Control -> when (base.command) {
                            // A few controls get fixed captions; any other command shows its enum
                            // name lowercased with underscores turned into spaces, so
                            // SELECT_COPY_ALL becomes "select copy all".
                            Command.HIDE_KEYBOARD -> "Hand"
                            Command.SPACE -> "Space"
                            Command.BACKSPACE -> "Delete"
                            Command.ENTER -> "Enter"
                            Command.NUMERIC -> "123"
                            else -> base.command.name.lowercase(Locale.ROOT).replace('_', ' ')
                        }
                        else -> (hit + 1).toString()
                    }
                    // Returns at the first match, so later keys or gestures that trigger the same
                    // command are never reported.
                    return GuidedCourse.Route(hit, gesture, false, action, text)
                }
            }
        }
        // Null means no probed key, within the nine-key limit when zoom is on, resolves to the
        // command under any gesture.
        return null
    }

    /** True only when the action is exactly the skill's command. */
    fun matches(skill: Skill, action: Action): Boolean = action == Action.Control(skill.command)
}
