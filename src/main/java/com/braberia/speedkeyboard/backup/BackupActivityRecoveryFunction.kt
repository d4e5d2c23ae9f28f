/*
 * Callback object that forwards each RecoveryStatus it receives to the given BackupActivity's
 * showRecovery, usable wherever a (RecoveryStatus) -> Unit is expected.
 */
package com.braberia.speedkeyboard.backup

private class BackupActivityRecoveryFunction(val receiver: BackupActivity) : kotlin.jvm.functions.Function1<BackupRepository.RecoveryStatus, kotlin.Unit> {
    override fun invoke(p0: BackupRepository.RecoveryStatus) {
        receiver.showRecovery(p0)
    }
}
