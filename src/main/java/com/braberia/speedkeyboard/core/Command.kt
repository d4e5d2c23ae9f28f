package com.braberia.speedkeyboard.core

/**
 * The shared set of keyboard and navigation commands that gestures can be
 * bound to.
 */
enum class Command {
    COMPOSE,
    UP, DOWN, LEFT, RIGHT,
    NEWLINE,
    SHIFT, LOWERCASE,
    BACKSPACE,
    TAB,
    SPACE,
    MENU,
    NUMERIC,
    ENTER,
    COPY,
    CUT,
    PASTE,
    SELECT_ALL,
    SELECT_TEXT,
    CLIPBOARD,
    VOICE,
    VOICE_SETTINGS,
    PREVIOUS_PROFILE,
    NEXT_PROFILE,
    /** Move the caret by whole words. */
    WORD_LEFT,
    WORD_RIGHT,
    DOCUMENT_START,
    DOCUMENT_END,
    TITLECASE,
    LOWER_WORD,
    DELETE_FORWARD,
    DELETE_PREVIOUS_WORD,
    DELETE_NEXT_WORD,
    /**
     * Key 13's north drag yields this when symbolHintsSwipe is on.
     */
    SYMBOL_LEGENDS,
    BLANK,
    /**
     * Key 13 yields these only with the technical option.
     */
    CTRL, ALT, ESCAPE, FUNCTION_KEYS,
    EMOJI,
    /** Manual Select Text endpoint controls. */
    SELECTION_START_LEFT, SELECTION_START_RIGHT,
    SELECTION_END_LEFT, SELECTION_END_RIGHT,
    SELECTION_START_WORD_LEFT, SELECTION_START_WORD_RIGHT,
    SELECTION_END_WORD_LEFT, SELECTION_END_WORD_RIGHT,
    /** Android's input-method picker (switch between keyboards). */
    INPUT_METHOD_PICKER,
    TRANSLATE,
    SELECT_COPY_ALL,
    SELECT_CUT_ALL,
    NOTEPAD,
    SELECT_ALL_TO_NOTEPAD,
    HIDE_KEYBOARD,
    REMINDERS,
    AI_WRITE,
    SYMBOLS,
    SETTINGS,
    UNDO,
    REDO,
    DELETE_ALL,
    /**
     * Key 13's north-east drag yields this when technical is off.
     */
    AI_ACCOUNT,
    GAMES,
    CALCULATOR,
    CALENDAR,
    LEARN_SPEED,
    PHRASES,
    MACROS,
}
