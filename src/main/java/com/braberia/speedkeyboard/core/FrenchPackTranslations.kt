/*
 * Holds a fixed English-to-French table for the offline voice pack screens: the download offer,
 * mobile data warning, progress, pause and resume, verification, ready state, removal and error
 * messages. A lookup needs the exact English text, so a key matches only when every character
 * agrees, including the ellipsis, the middle dot and the ampersand. Keys with %s or %%
 * placeholders keep the same number and order of placeholders in their French values, so the same
 * arguments can fill either language.
 */
package com.braberia.speedkeyboard.core

/**
 * internal limits the table to this module. Because it is a Kotlin object, there is a single
 * instance created on first access, so the map is built once and shared by every reader. The map
 * is exposed as a read-only Map, so callers cannot add or change entries at run time.
 */
internal object FrenchPackTranslations {
    /**
     * Each pair maps an English key to a French value. A key that is absent here gives null from
     * get, and a repeated key in mapOf would keep only its last value. As a placeholder example,
     * %s of %s MB · %s%% formatted with 12, 40 and 30 gives 12 sur 40 Mo · 30%, because %% is the
     * format escape for a literal percent sign. The short connection notice and the longer one
     * ending in Speed Keyboard are separate keys, so each must be matched whole and neither falls
     * back to the other.
     */
    val values = mapOf(
        "Loading downloads…" to "Chargement des téléchargements…",
        "Downloads could not be loaded. Close and try again." to "Impossible de charger les téléchargements. Fermez et réessayez.",
        "Use voice offline" to "Utiliser la voix hors ligne",
        "%s voice" to "Voix %s",
        "Download %s voice once. Then dictate without internet." to "Téléchargez la voix %s une fois. Dictez ensuite sans Internet.",
        "%s MB download" to "%s Mo à télécharger",
        "Your audio stays on this device" to "Votre audio reste sur cet appareil",
        "When you use this offline pack." to "Lorsque vous utilisez ce pack hors ligne.",
        "Download could not finish. Check your connection and free space, then try again." to "Le téléchargement n’a pas abouti. Vérifiez votre connexion et l’espace libre, puis réessayez.",
        "Source & download details" to "Source et détails du téléchargement",
        "Uses your current connection, Wi-Fi or mobile data. Data charges may apply." to "Utilise votre connexion actuelle, Wi-Fi ou données mobiles. Des frais de données peuvent s’appliquer.",
        "Download %s voice" to "Télécharger la voix %s",
        "Not now" to "Pas maintenant",
        "This downloads %s MB. Your mobile provider may charge for data." to "Ce téléchargement utilise %s Mo. Votre opérateur mobile peut facturer ces données.",
        "Download" to "Télécharger",
        "Downloading %s" to "Téléchargement : %s",
        "You can keep typing." to "Vous pouvez continuer à écrire.",
        "Pause" to "Pause",
        "Cancel download" to "Annuler le téléchargement",
        "Resume restarts the download from the beginning using your current connection. Data charges may apply." to "La reprise recommence le téléchargement depuis le début avec votre connexion actuelle. Des frais de données peuvent s’appliquer.",
        "Resume download" to "Reprendre le téléchargement",
        "Checking the download before making it available offline." to "Vérification du téléchargement avant son utilisation hors ligne.",
        "Keep typing" to "Continuer à écrire",
        "No separate app or APK to install." to "Aucune autre application ni APK à installer.",
        "If the app is stopped, reopen Downloads to restart an incomplete download." to "Si l’application est arrêtée, rouvrez Téléchargements pour recommencer un téléchargement incomplet.",
        "%s of %s MB · %s%%" to "%s sur %s Mo · %s%%",
        "%s voice is ready" to "La voix %s est prête",
        "Downloaded and verified" to "Téléchargé et vérifié",
        "Works without internet." to "Fonctionne sans Internet.",
        "Audio stays on your device." to "L’audio reste sur votre appareil.",
        "Tap the keyboard microphone to start dictating." to "Appuyez sur le microphone du clavier pour commencer à dicter.",
        "Return to keyboard" to "Retour au clavier",
        "Return to your text field and tap the keyboard microphone to start." to "Revenez dans votre champ de texte et appuyez sur le microphone du clavier pour commencer.",
        "Manage downloads" to "Gérer les téléchargements",
        "Remove %s voice" to "Supprimer la voix %s",
        "Remove voice pack?" to "Supprimer le pack vocal ?",
        "Offline voice for this language will be unavailable until downloaded again. Your keyboard and typed text are not removed. An active recording may need to finish before removal." to "La voix hors ligne de cette langue sera indisponible jusqu’à un nouveau téléchargement. Le clavier et votre texte ne sont pas supprimés. Un enregistrement en cours peut devoir se terminer avant la suppression.",
        "Cancel download?" to "Annuler le téléchargement ?",
        "The incomplete download will be removed. You can download it again later." to "Le téléchargement incomplet sera supprimé. Vous pourrez le recommencer plus tard.",
        "Publisher" to "Éditeur",
        "Source" to "Source",
        "Version" to "Version",
        "License" to "Licence",
        "Download: %s MB" to "Téléchargement : %s Mo",
        "Required free space: %s MB" to "Espace libre nécessaire : %s Mo",
        "Available space: %s MB" to "Espace disponible : %s Mo",
        "Uses your current connection, Wi-Fi or mobile data. Data charges may apply. Downloads stay inside Speed Keyboard." to "Utilise votre connexion actuelle, Wi-Fi ou données mobiles. Des frais de données peuvent s’appliquer. Les téléchargements restent dans Speed Keyboard.",
        "Not downloaded" to "Non téléchargé",
        "Downloading" to "Téléchargement",
        "Paused" to "En pause",
        "Verifying" to "Vérification",
        "Preparing offline voice" to "Préparation de la voix hors ligne",
        "Ready offline" to "Prêt hors ligne",
        "Download needs attention" to "Téléchargement à vérifier",
        "Removing" to "Suppression",
        "Stop voice recording before removing this pack." to "Arrêtez l’enregistrement vocal avant de supprimer ce pack.",
        "Could not remove the pack. Try again." to "Impossible de supprimer le pack. Réessayez.",
        "Not enough storage. Free space and retry." to "Espace insuffisant. Libérez de l’espace et réessayez.",
        "Pack verification failed. Retry the download." to "La vérification du pack a échoué. Recommencez le téléchargement.",
        "Download timed out. Retry restarts from zero." to "Le délai de téléchargement est dépassé. La nouvelle tentative recommence à zéro."
    )
}
