/*
 * Records the state captured when a cut started: generation, profile, connection, revision, epoch
 * and a shared mutation flag. When invoked, it asks SpeedInputMethodService.cutSelectedStillValid
 * whether the cut is still valid and returns that answer.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import kotlin.jvm.internal.Ref

internal class SpeedInputMethodServiceCutSnapshot(
    private val service: SpeedInputMethodService,
    private val generation: Long,
    private val profile: String,
    private val connection: InputConnection,
    private val mutationAttempted: Ref.BooleanRef,
    private val revision: Long,
    private val epoch: Long
) : () -> Boolean {
    override operator fun invoke(): Boolean = SpeedInputMethodService.cutSelectedStillValid(service, generation, profile, connection, mutationAttempted, revision, epoch)
}
