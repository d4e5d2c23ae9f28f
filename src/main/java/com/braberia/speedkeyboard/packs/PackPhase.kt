/*
 * Lists the lifecycle phases a voice pack moves through.
 */
package com.braberia.speedkeyboard.packs

enum class PackPhase {
    NOT_INSTALLED,
    DOWNLOADING,
    PAUSED,
    VERIFYING,
    INSTALLING,
    INSTALLED,
    ERROR,
    REMOVING
}
