/*
 * A named macro whose expansion text is parsed by MacroExpander.
 */
package com.braberia.speedkeyboard.core

data class Macro(
    val name: String,
    val expansion: String,
)
