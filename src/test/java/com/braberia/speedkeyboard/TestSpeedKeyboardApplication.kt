package com.braberia.speedkeyboard

import stubs.AndroidKeyStoreStandIn

/**
 * Robolectric starts this in place of SpeedKeyboardApplication ("Test" + its name): the same app, with the
 * AndroidKeyStore stand-in of stubs/ installed first, since Robolectric has no device keystore.
 */
class TestSpeedKeyboardApplication : SpeedKeyboardApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
