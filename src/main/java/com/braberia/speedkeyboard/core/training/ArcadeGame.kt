/*
 * Lists the arcade games that can be played.
 */
package com.braberia.speedkeyboard.core.training

enum class ArcadeGame { BALLOON_DROP, HOOK_JUMP }
