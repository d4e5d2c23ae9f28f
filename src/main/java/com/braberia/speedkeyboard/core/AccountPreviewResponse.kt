package com.braberia.speedkeyboard.core

/**
 * Capability projection bound to its schema, policy and account reference.
 * [toString] is redacted so the contents never end up in logs.
 */
data class AccountPreviewResponse(
    val schemaVersion: Int,
    val policyVersion: String,
    val scope: String,
    val accountReference: String,
    val proState: String,
    val proSource: String,
    val mobileIdentityVerified: Boolean,
    val productionEnforcement: Boolean,
    val aiDispatchAuthorized: Boolean,
    val validity: String,
    val creditStatus: String,
    val walletScope: String,
) {
    /**
     * Overrides the generated toString, which would list every field including the account
     * reference; equals, hashCode and copy still use all fields.
     */
    override fun toString(): String = "AccountPreviewResponse(redacted, non_granting)"
}
