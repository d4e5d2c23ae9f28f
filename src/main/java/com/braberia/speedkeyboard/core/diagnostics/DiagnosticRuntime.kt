package com.braberia.speedkeyboard.core.diagnostics

/** App and device details stored with a crash record, each already passed through CrashMetadata.token. */
data class DiagnosticRuntime(val appVersion: String, val androidVersion: String, val device: String, val abis: String)
