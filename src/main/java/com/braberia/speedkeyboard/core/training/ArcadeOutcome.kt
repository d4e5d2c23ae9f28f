/*
 * Lists the states an arcade run can be in.
 */
package com.braberia.speedkeyboard.core.training

enum class ArcadeOutcome { ACTIVE, PASSED, FAILED, ENDED }
