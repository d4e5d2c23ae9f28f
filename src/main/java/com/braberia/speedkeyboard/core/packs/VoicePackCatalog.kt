package com.braberia.speedkeyboard.core.packs

/** The offline speech packs; each folder matches OfflineSpeechController.Language.folder. */
object VoicePackCatalog {
    // Byte counts and SHA-256 (lowercase hex) of the archives the pack host serves. The real archives can't be
    // had here: these are the placeholder packs of stubs/voicepack (`java stubs/StubServer.java --packs`).
    const val EN_US_SHA256 = "f879d2b50b2630dd9f4bf67fb9a6cf819802bd3762f4752b5a949eb79db3796e"
    const val EN_US_ARCHIVE_BYTES = 442L
    const val EN_US_EXTRACTED_BYTES = 102L
    const val FR_FR_SHA256 = "abaa2845ef63f8275dbca1252c9c2ced64a0f7f7a52659a454bc9a27c61cac6b"
    const val FR_FR_ARCHIVE_BYTES = 430L
    const val FR_FR_EXTRACTED_BYTES = 102L

    val packs: List<VoicePack> = listOf(
        VoicePack(
            "en-US", "English (US)", "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip",
            "vosk-model-small-en-us-0.15", EN_US_SHA256, EN_US_ARCHIVE_BYTES, EN_US_EXTRACTED_BYTES,
        ),
        VoicePack(
            "fr-FR", "Français", "https://alphacephei.com/vosk/models/vosk-model-small-fr-0.22.zip",
            "vosk-model-small-fr-0.22", FR_FR_SHA256, FR_FR_ARCHIVE_BYTES, FR_FR_EXTRACTED_BYTES,
        ),
    )

    /** Throws unless exactly one pack has this id. */
    fun get(id: String): VoicePack = packs.single { it.id == id }
}
