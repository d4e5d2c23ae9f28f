/*
 * Defines the fixed learning groups of keyboard commands, each with an id, English and French
 * titles and an ordered command list, and resolves a group into course skills. `skills` maps each
 * command to the one ShortcutCourse skill with that command, so `single` throws if the catalogue
 * lacks or repeats one. `migrateMask` stands apart: for example 0x45 keeps 0x05 and, since bit 6
 * is set, adds 0x1C0, giving 0x1C5.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.Command

object ToolTours {
    /**
     * The `en` and `fr` fields hold the group title in English and French, and `commands` sets the
     * order that skills are returned in.
     */
    data class Group(
        val id: String,
        val en: String,
        val fr: String,
        val commands: List<Command>
    )

    /** The shipped learning groups. Every command appears exactly once. */
    val groups: List<Group> = listOf(
        Group(
            "tools-navigation", "Get around your keyboard", "Découvrez votre clavier",
            listOf(
                Command.NUMERIC, Command.MENU, Command.HIDE_KEYBOARD, Command.INPUT_METHOD_PICKER,
                Command.SYMBOLS, Command.EMOJI, Command.SETTINGS, Command.LEARN_SPEED
            )
        ),
        Group(
            "tools-text", "Work with text faster", "Manipulez le texte plus vite",
            listOf(
                Command.COPY, Command.SELECT_CUT_ALL, Command.PASTE, Command.SELECT_COPY_ALL, Command.CLIPBOARD,
                Command.UNDO, Command.REDO, Command.PHRASES, Command.MACROS,
                Command.SHIFT, Command.LOWERCASE
            )
        ),
        Group(
            "tools-everyday", "Explore useful tools", "Explorez les outils utiles",
            listOf(
                Command.NOTEPAD, Command.CALCULATOR, Command.CALENDAR, Command.REMINDERS,
                Command.VOICE, Command.TRANSLATE, Command.AI_WRITE, Command.GAMES,
                Command.AI_ACCOUNT
            )
        )
    )

    /**
     * Returns the first group whose id matches exactly, or null for an unknown id.
     */
    fun group(id: String): Group? = groups.firstOrNull { it.id == id }

    /** The group's skills, one per command, resolved from the ShortcutCourse catalogue. */
    fun skills(group: Group): List<ShortcutCourse.Skill> = group.commands.map { command ->
        ShortcutCourse.skills.single { it.command == command }
    }

    /** Keeps the low six bits and expands bit 6 into bits 6 to 8. */
    fun migrateMask(mask: Int): Int =
        (mask and 0x3F) or (if ((mask and 0x40) != 0) 0x1C0 else 0)
}
