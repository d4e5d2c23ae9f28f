/*
 * Zoom outcome: ordinary handling, leaving zoom mode, or an action.
 */
package com.braberia.speedkeyboard.core

sealed interface ZoomResult { data object Ordinary : ZoomResult; data object Exit : ZoomResult; data class Output(val action: Action) : ZoomResult }
