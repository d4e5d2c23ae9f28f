/*
 * Implemented by components that are told the height of an exercise viewport.
 */
package com.braberia.speedkeyboard.training

interface ExerciseViewportAware {
    fun setExerciseViewportHeight(height: Int)
}
