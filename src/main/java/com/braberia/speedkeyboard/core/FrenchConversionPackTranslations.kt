/*
 * Supplies French wording for the conversion dictionary (pack) screens. It does this with a fixed
 * lookup table whose keys are the exact English interface strings and whose values are their
 * French text. Nothing is computed here. The single object holds one read-only map that is built
 * when the object is first accessed and then shared by every reader. A lookup succeeds only when
 * the English text matches a key character for character, so the keys here and the English strings
 * have to change together.
 */
package com.braberia.speedkeyboard.core

/**
 * As a Kotlin object it has exactly one instance and takes no arguments, and its only member is
 * the map below. That map is created once during the object's first access and is never rebuilt,
 * so entries cannot be added or changed while the app runs. Readers get the same map each time.
 */
object FrenchConversionPackTranslations {
    /**
     * Pairs go through mapOf, which gives a read-only map that keeps insertion order; if two pairs
     * ever shared a key, the later one would silently replace the earlier. Keys are compared
     * exactly, including case, the middle dot in "Jyutping · Simplified Chinese" and punctuation.
     * The import prompt carries a %s placeholder in both languages, so its French text must keep
     * exactly one %s for the same argument. Its sizes must also stay in step: 100 MiB and 116 MiB
     * become 100 Mio and 116 Mio. French spacing puts a space before ? and ;, as in "Supprimer le
     * dictionnaire ?".
     */
    val values: Map<String, String> = mapOf(
        "Ready and verified" to "Prêt et vérifié",
        "Included in this app. No download needed." to
            "Inclus dans cette application. Aucun téléchargement nécessaire.",
        "Included in this app" to "Inclus dans cette application",
        "Restore included dictionary" to "Restaurer le dictionnaire inclus",
        "Read included licences and notices" to "Lire les licences et mentions incluses",
        "Licences and notices" to "Licences et mentions",
        "Cancel import" to "Annuler l’importation",
        "The pack was removed, but an unrecognized or unreadable older dictionary file was kept. It is not used for conversion." to
            "Le pack a été supprimé, mais un ancien fichier de dictionnaire non reconnu ou illisible a été conservé. Il n’est pas utilisé pour la conversion.",
        "The dictionary is ready, but an older dictionary file could not be removed." to
            "Le dictionnaire est prêt, mais un ancien fichier de dictionnaire n’a pas pu être supprimé.",
        "The replacement was not installed. Your previous dictionary was kept." to
            "Le remplacement n’a pas été installé. Votre dictionnaire précédent a été conservé.",
        "Language conversion" to "Conversion linguistique",
        "Optional conversion dictionaries. Built-in typing and prediction are unaffected." to
            "Dictionnaires de conversion facultatifs. La saisie et la prédiction intégrées ne sont pas affectées.",
        "Custom dictionary · Validated data" to "Dictionnaire personnalisé · Données validées",
        "This modified dictionary is not an official integrity-verified download. Only its data format and safety limits were validated." to
            "Ce dictionnaire modifié n’est pas un téléchargement officiel dont l’intégrité est vérifiée. Seuls son format de données et ses limites de sécurité ont été validés.",
        "Stop conversion before removing or replacing this dictionary. If removal failed, try again." to
            "Arrêtez la conversion avant de supprimer ou remplacer ce dictionnaire. Si la suppression a échoué, réessayez.",
        "Return to your text field and select this conversion mode." to
            "Revenez dans votre champ de texte et sélectionnez ce mode de conversion.",
        "Remove custom dictionary" to "Supprimer le dictionnaire personnalisé",
        "Remove dictionary" to "Supprimer le dictionnaire",
        "Remove dictionary?" to "Supprimer le dictionnaire ?",
        "This conversion mode will need a dictionary again. Built-in typing, prediction and your typed text are not removed." to
            "Ce mode de conversion nécessitera à nouveau un dictionnaire. La saisie intégrée, la prédiction et votre texte ne sont pas supprimés.",
        "To restore the official dictionary, remove the custom dictionary, then download the official pack when available." to
            "Pour restaurer le dictionnaire officiel, supprimez le dictionnaire personnalisé, puis téléchargez le pack officiel lorsqu’il sera disponible.",
        "Reset to official dictionary" to "Rétablir le dictionnaire officiel",
        "Reset to official dictionary?" to "Rétablir le dictionnaire officiel ?",
        "Remove the custom dictionary first. Then explicitly download the official pack. The custom file you originally imported is not changed." to
            "Supprimez d’abord le dictionnaire personnalisé. Téléchargez ensuite explicitement le pack officiel. Le fichier personnalisé importé à l’origine n’est pas modifié.",
        "The dictionary could not be installed. Check the file format, connection and free space, then try again." to
            "Le dictionnaire n’a pas pu être installé. Vérifiez le format du fichier, la connexion et l’espace libre, puis réessayez.",
        "Download dictionary" to "Télécharger le dictionnaire",
        "Official download is not available yet. No download address has been configured." to
            "Le téléchargement officiel n’est pas encore disponible. Aucune adresse de téléchargement n’a été configurée.",
        "Official download unavailable" to "Téléchargement officiel indisponible",
        "Import modified dictionary (.skc)" to "Importer un dictionnaire modifié (.skc)",
        "Import modified dictionary?" to "Importer un dictionnaire modifié ?",
        "Choose an uncompressed .skc dictionary for %s. It will replace this pack only after full validation. Custom data is not official integrity-verified data. Files are limited to 100 MiB and need 116 MiB free for safe import; no code is executed and no file is uploaded." to
            "Choisissez un dictionnaire .skc non compressé pour %s. Il remplacera ce pack uniquement après validation complète. Les données personnalisées ne sont pas des données officielles dont l’intégrité est vérifiée. La taille est limitée à 100 Mio et 116 Mio libres sont nécessaires pour une importation sûre ; aucun code n’est exécuté et aucun fichier n’est envoyé.",
        "Choose .skc file" to "Choisir un fichier .skc",
        "All conversion dictionaries" to "Tous les dictionnaires de conversion",
        "Dictionary" to "Dictionnaire",
        "Pack ID" to "Identifiant du pack",
        "Source archives contain the dictionary sources, notices and rebuilding instructions. Modified .skc files can be imported without changing the app." to
            "Les archives sources contiennent les sources des dictionnaires, les notices et les instructions de reconstruction. Les fichiers .skc modifiés peuvent être importés sans modifier l’application.",
        "Open source archive" to "Ouvrir l’archive source",
        "No browser is available." to "Aucun navigateur n’est disponible.",
        "Source archive link is pending publication." to
            "Le lien de l’archive source est en attente de publication.",
        "Custom" to "Personnalisé",
        "Validating dictionary" to "Validation du dictionnaire",
        "No document picker is available." to "Aucun sélecteur de documents n’est disponible.",
        "This pack is busy. Stop conversion and try importing again." to
            "Ce pack est utilisé. Arrêtez la conversion et réessayez l’importation.",
        "Jyutping · Simplified Chinese" to "Jyutping · Chinois simplifié",
        "Jyutping · Traditional Chinese" to "Jyutping · Chinois traditionnel",
        "Pinyin · Traditional Chinese" to "Pinyin · Chinois traditionnel",
        "Pinyin · Simplified Chinese" to "Pinyin · Chinois simplifié",
        "Cangjie · Traditional Chinese" to "Cangjie · Chinois traditionnel",
        "Cangjie · Simplified Chinese" to "Cangjie · Chinois simplifié",
        "Japanese kana to kanji" to "Japonais kana vers kanji"
    )
}
