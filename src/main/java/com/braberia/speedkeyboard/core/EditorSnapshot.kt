/*
 * Holds text with a selection whose ends must both lie within 0..text.length; start may exceed
 * end.
 */
package com.braberia.speedkeyboard.core

data class EditorSnapshot(val text: String, val selectionStart: Int, val selectionEnd: Int) {
    init {
        require(selectionStart in 0..text.length && selectionEnd in 0..text.length)
    }
}
