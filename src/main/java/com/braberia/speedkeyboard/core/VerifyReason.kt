/*
 * Names the categories that parse assigns to verifier error messages.
 */
package com.braberia.speedkeyboard.core

enum class VerifyReason { REJECTED_CLASS, REJECTED_METHOD, REGISTER_TYPE_MISMATCH, BAD_INVOCATION, UNRESOLVED_TYPE, BAD_RETURN, BAD_ACCESS, BAD_CONTROL_FLOW }
