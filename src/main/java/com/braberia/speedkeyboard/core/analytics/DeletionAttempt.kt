/*
 * toJson writes schema version 1 and the id passed through quote, leaving out attempt.
 */
package com.braberia.speedkeyboard.core.analytics

data class DeletionAttempt(val installationId: String, val attempt: Int) {
    fun toJson(): String = """{"schema_version":1,"installation_id":${quote(installationId)}}"""
}
