/*
 * Holds a fixed lookup table from English settings-screen text to French text, declared in a
 * single object so the map is built once on first access and then shared. The table covers action
 * labels, section titles, confirmation prompts, notices and long guidance paragraphs. Nothing here
 * translates text by rule: each English string has exactly one French string written out in full.
 * A caller finds a French string by looking up the exact English text. The file holds no other
 * logic, state or methods.
 */
package com.braberia.speedkeyboard.core

/** French section-local translations. */
object FrenchSettingsTranslations {
    /**
     * Read-only map built with mapOf, which keeps insertion order; if a key were listed twice, the
     * later pair would replace the earlier one. Lookups need the exact English text, including
     * punctuation, '·', '…', '→' and the kind of apostrophe: "Android’s" and "Android's" both
     * occur in keys, and get returns null for any string not present. Keys with %s keep the same
     * count and order of %s in their values. For example, "Enable transcript-only %s with %s /
     * %s?" has three placeholders, and its French value has three in the same order.
     */
    val values: Map<String, String> = mapOf(
        // Shared actions, navigation and state labels
        "Cancel" to "Annuler", "Save" to "Enregistrer", "Close" to "Fermer",
        "Delete" to "Supprimer", "Clear" to "Effacer", "Reset" to "Réinitialiser",
        "Restore" to "Restaurer", "Replace" to "Remplacer", "Apply" to "Appliquer",
        "Done" to "Terminé", "Back" to "Retour", "All settings" to "Tous les paramètres",
        "Expanded" to "Développé", "Collapsed" to "Réduit", "Read full guidance" to
            "Lire les instructions complètes", "Search" to "Rechercher",
        "Search all settings" to "Rechercher dans les paramètres", "Clear setting search" to
            "Effacer la recherche", "Scroll to explore all 13 settings" to
            "Faites défiler pour découvrir les 13 rubriques", "No matching settings. Try a shorter word." to
            "Aucun paramètre trouvé. Essayez un mot plus court.", "Not changed" to "Aucune modification",
        "Could not save. Previous settings are preserved." to
            "Enregistrement impossible. Les paramètres précédents sont conservés.",
        "Enter a whole number" to "Saisissez un nombre entier", "Start a profile" to "Créer un profil",
        "Start with English or French, then customize." to
            "Commencez en anglais ou en français, puis personnalisez.", "Profile name" to "Nom du profil",
        "Keep at least one profile." to "Conservez au moins un profil.",

        // Profiles and language hubs
        "Your layout, suggestions and typing preferences." to
            "Votre disposition, vos suggestions et vos préférences de saisie.",
        "Character layout" to "Disposition des caractères", "Script conversion" to "Conversion d’écriture",
        "Layout and prediction languages are independent." to
            "La disposition et les langues de suggestion sont indépendantes.",
        "At least one profile is kept." to "Au moins un profil est conservé.",

        // Appearance and system assets/theme
        "Touch feedback preview" to "Aperçu du retour tactile",
        "Text & labels" to "Texte et libellés", "Background" to "Arrière-plan",
        "Touch feedback" to "Retour tactile", "Sound & vibration" to "Son et vibration",
        "Restore appearance defaults" to "Rétablir l’apparence par défaut",
        "Fine-tune colours & shape" to "Ajuster les couleurs et la forme",
        "Use custom colours" to "Utiliser des couleurs personnalisées", "High contrast" to "Contraste élevé",
        "Edit individual colours" to "Modifier chaque couleur", "Reset colours only" to
            "Réinitialiser uniquement les couleurs", "Font" to "Police", "Keyboard font" to "Police du clavier",
        "Show punctuation and symbol legends" to "Afficher la ponctuation et les symboles",
        "Show secondary letter legends" to "Afficher les lettres secondaires",
        "Show modifier and arrow legends" to "Afficher les modificateurs et les flèches",
        "Allow blank mode · All profiles" to "Autoriser le mode vierge · Tous les profils",
        "Blank labels now · All profiles" to "Masquer les libellés · Tous les profils",
        "Center reference marker in blank mode" to "Repère central en mode vierge",
        "Left-handed control column" to "Colonne de commandes à gauche", "Choose a photo" to "Choisir une photo",
        "Remove current photo" to "Supprimer la photo actuelle", "Touch-point dots" to "Points de contact",
        "Finger trail" to "Trace du doigt", "Reduced motion · All profiles" to
            "Animations réduites · Tous les profils", "Touch dot colour" to "Couleur du point de contact",
        "Haptic feedback" to "Retour haptique", "Sound feedback" to "Retour sonore",
        "Sound styles & volumes" to "Styles sonores et volumes", "Sound style" to "Style sonore",
        "Volume" to "Volume",

        // Gestures, timing and zoom
        "Size & position" to "Taille et position", "Arrangement" to "Disposition",
        "Typing & deletion" to "Saisie et suppression", "Gesture assignments" to
            "Attribution des gestes", "Timing & advanced" to "Délais et options avancées",
        "Recovery: exit Zoom and blank mode" to
            "Récupération : quitter le zoom et le mode vierge", "Need a fresh start?" to
            "Envie de repartir à zéro ?", "Restore gesture defaults" to
            "Rétablir les gestes par défaut", "Keyboard shortcuts and safety" to
            "Raccourcis clavier et sécurité", "Key actions and alternatives" to
            "Actions des touches et variantes",

        // Enhanced geometry, arrangement and timing
        "Learn Speed shortcuts" to "Raccourcis d’apprentissage Speed",
        "Size and position" to "Taille et position", "Portrait geometry" to
            "Dimensions en mode portrait", "Landscape geometry" to "Dimensions en mode paysage",
        "Quick height adjustments" to "Réglage rapide de la hauteur", "Resize shortcuts" to
            "Raccourcis de redimensionnement", "Applies to all profiles" to
            "S’applique à tous les profils", "Swap wide grid contents" to
            "Permuter le contenu de la grille large", "Letters and numbers in split mode" to
            "Lettres et chiffres en mode séparé", "Arrangement guidance" to
            "Conseils de disposition", "Split gap (dp)" to "Écart de séparation (dp)",
        "Typing modes · all profiles" to "Modes de saisie · Tous les profils",
        "Nine-key Zoom" to "Zoom à neuf touches", "Visible characters only" to
            "Caractères visibles uniquement", "Advanced terminal modifiers" to
            "Modificateurs avancés de terminal", "ASCII control characters for compatible terminals" to
            "Caractères de contrôle ASCII pour terminaux compatibles", "Accelerate held deletion to words" to
            "Accélérer la suppression maintenue par mots",
        "Calibration: inward-letter direction bias (optional)" to
            "Calibrage : biais directionnel des lettres internes (facultatif)",
        "Hold letters for digits" to "Maintenir les lettres pour les chiffres",
        "Calculator numeric order" to "Ordre numérique de calculatrice",
        "Automatic accent composition" to "Composition automatique des accents",
        "Double Space inserts period" to "Double espace pour insérer un point",
        "Space and selection gestures" to "Gestes d’espace et de sélection", "Case gestures" to
            "Gestes de casse", "Drag sensitivity" to "Sensibilité du glissement",
        "Hold & repeat" to "Appui long et répétition",
        "Maximum simultaneous pointers" to "Nombre maximal de contacts simultanés",
        "Zoom long gesture % of key pitch" to "Geste long de zoom en % de l’espacement des touches",
        "Change one value at a time" to "Modifiez une seule valeur à la fois",
        "Delete hold · all profiles" to "Appui long de suppression · Tous les profils",
        "Delete hold" to "Appui long de suppression", "Repeat or safe preview" to
            "Répétition ou aperçu sécurisé", "Circle to delete" to "Tracer un cercle pour supprimer",
        "Using safe preview" to "Utiliser l’aperçu sécurisé",
        "Protected keys and practice safety" to "Touches protégées et sécurité des exercices",
        "Typing shortcuts · all profiles" to "Raccourcis de saisie · Tous les profils",
        "Selected key" to "Touche sélectionnée", "Select a key" to "Sélectionner une touche",
        "Advanced: allow changing primary taps" to
            "Avancé : autoriser la modification des appuis principaux", "Edit numeric layer" to
            "Modifier la couche numérique", "Gesture" to "Geste", "Assigned action" to
            "Action attribuée", "Create a macro first" to "Créez d’abord une macro",
        "Reset assignments and view overrides" to
            "Réinitialiser les attributions et voir les remplacements",
        "Reset draft assignments" to "Réinitialiser les attributions du brouillon",
        "Draft tools" to "Outils du brouillon", "Undo draft edit" to
            "Annuler la modification du brouillon", "Redo draft edit" to
            "Rétablir la modification du brouillon", "Practice this unsaved layout" to
            "Essayer cette disposition non enregistrée", "Apply draft" to
            "Appliquer le brouillon", "Discard draft" to "Abandonner le brouillon",
        "Typing shortcuts" to "Raccourcis de saisie", "Automatic sentence capitals" to
            "Majuscule automatique en début de phrase",
        "Enable word spacing + next-word + double-Space" to
            "Activer l’espacement, le mot suivant et le double espace",
        "What the typing preset changes" to "Ce que modifie le préréglage de saisie",

        // Predictions, learning and words
        "Suggestions" to "Suggestions", "Add space after accepted word" to
            "Ajouter un espace après un mot accepté",
        "Quick double-Space inserts period" to "Double espace rapide pour insérer un point",
        "Conservative autocorrection" to "Correction automatique prudente",
        "Next-word predictions" to "Suggestions du mot suivant", "English + French bilingual prediction" to
            "Suggestions bilingues anglais et français", "Show after characters" to
            "Afficher après un nombre de caractères", "Your data" to "Vos données",
        "Local learning" to "Apprentissage local", "Manage personal words" to
            "Gérer les mots personnels", "Restore prediction defaults" to
            "Rétablir les suggestions par défaut", "Defaults and upgrade behavior" to
            "Valeurs par défaut et comportement des mises à jour", "Learned data could not be cleared" to
            "Impossible d’effacer les données apprises",
        "Optional · stored only on this device" to
            "Facultatif · Stocké uniquement sur cet appareil", "Learn names and word choices locally (opt in)" to
            "Apprendre les noms et les choix de mots localement (sur activation)",
        "Also remember typed email and website addresses" to
            "Mémoriser aussi les adresses e-mail et Web saisies", "What local learning stores" to
            "Ce que conserve l’apprentissage local", "Clear learned prediction data" to
            "Effacer les données de suggestion apprises", "Manage" to "Gérer",
        "Add word" to "Ajouter un mot", "Import & export words" to
            "Importer et exporter des mots", "Word options & clearing" to
            "Options et suppression des mots", "Import and export" to "Importation et exportation",
        "Import words from text file" to "Importer des mots depuis un fichier texte",
        "Language for imported words" to "Langue des mots importés",
        "Import one-word-per-line text" to "Importer un texte avec un mot par ligne",
        "Paste words" to "Coller les mots", "Export words (.txt)" to "Exporter les mots (.txt)",
        "Export scope · plain text" to "Portée de l’exportation · Texte brut",
        "Local learning is separate" to "L’apprentissage local est distinct",
        "Manage local learning" to "Gérer l’apprentissage local", "Word shortcuts" to
            "Raccourcis des mots", "Double-tap add/remove compatibility shortcut" to
            "Raccourci compatible d’ajout/suppression par double appui",
        "Clear all personal words" to "Effacer tous les mots personnels",

        // Macros, clipboard and speech
        "Macros are unavailable in Private Mode." to
            "Les macros sont indisponibles en mode privé.", "Swap with slot" to
            "Permuter avec un emplacement", "Clear this slot?" to "Effacer cet emplacement ?",
        "History settings" to "Paramètres de l’historique", "Keep eligible text and images locally" to
            "Conserver les textes et images admissibles localement",
        "History capacity" to "Capacité de l’historique", "Maximum saved clips" to
            "Nombre maximal d’éléments enregistrés", "Copy with no selection requests Copy All" to
            "Copier sans sélection demande de tout copier",
        "Clipboard capture and privacy" to "Capture du presse-papiers et confidentialité",
        "Saved image limits" to "Limites des images enregistrées", "Saved on this device" to
            "Enregistré sur cet appareil", "Saved clipboard previews are hidden in Private Mode." to
            "Les aperçus du presse-papiers sont masqués en mode privé.", "Saved clips" to
            "Éléments enregistrés", "Show" to "Afficher", "Show saved clips" to
            "Afficher les éléments enregistrés", "Clear saved data" to
            "Effacer les données enregistrées", "Clear clipboard history" to
            "Effacer l’historique du presse-papiers", "Dictation" to "Dictée",
        "Voice language" to "Langue de dictée", "Bundled speech model" to
            "Modèle vocal intégré", "Voice mode" to "Mode vocal", "Offline" to "Hors ligne",
        "AI Voice" to "Voix IA", "Cloud transcription" to "Transcription en ligne",
        "Optional cleanup" to "Nettoyage facultatif",

        // Translation, privacy and reset
        "Transcript cleanup" to "Nettoyage de la transcription", "Privacy and access" to
            "Confidentialité et accès", "Revoke all remote voice consent" to
            "Révoquer tous les consentements vocaux distants", "Manage provider keys and text model" to
            "Gérer les clés des fournisseurs et le modèle de texte",
        "Voice consent and data handling" to "Consentement vocal et traitement des données",
        "Spoken punctuation commands" to "Commandes vocales de ponctuation", "How dictation works" to
            "Fonctionnement de la dictée", "AI cleanup · Transcript only" to
            "Nettoyage IA · Transcription uniquement", "How transcript refinement works" to
            "Fonctionnement de l’amélioration de transcription", "Enable transcript-only refinement…" to
            "Activer l’amélioration de transcription uniquement…", "Fixed refinement action" to
            "Action fixe d’amélioration", "Turn AI cleanup off" to "Désactiver le nettoyage IA",
        "Text AI setup" to "Configuration de l’IA de texte", "Enable optional AI" to
            "Activer l’IA facultative", "Provider" to "Fournisseur", "AI provider" to
            "Fournisseur d’IA", "Model ID" to "Identifiant du modèle", "Provider model ID" to
            "Identifiant du modèle chez le fournisseur", "Model availability and key storage" to
            "Disponibilité des modèles et stockage des clés", "Read selected provider data policy" to
            "Lire la politique de données du fournisseur sélectionné",
        "Models & key" to "Modèles et clé", "Reviewing and applying AI output" to
            "Vérifier et appliquer la réponse de l’IA", "How optional AI uses data" to
            "Utilisation des données par l’IA facultative", "Provider key" to "Clé du fournisseur",
        "Save or replace API key" to "Enregistrer ou remplacer la clé API", "Delete this provider's key" to
            "Supprimer la clé de ce fournisseur", "Model catalogue" to "Catalogue de modèles",
        "Choose a cached model" to "Choisir un modèle en cache", "Choose from cached model list" to
            "Choisir dans la liste de modèles en cache", "Fetch models from selected provider" to
            "Récupérer les modèles du fournisseur sélectionné", "Cancel model fetch" to
            "Annuler la récupération des modèles", "Clear cached model list" to
            "Effacer la liste de modèles en cache", "Private Mode" to "Mode privé",
        "Clear personal words" to "Effacer les mots personnels", "Clear saved clipboard" to
            "Effacer le presse-papiers enregistré", "Clear translation history" to
            "Effacer l’historique de traduction", "Clear macros and phrases" to
            "Effacer les macros et les phrases", "Reset settings and listed data" to
            "Réinitialiser les paramètres et les données indiquées", "Privacy and remote processing" to
            "Confidentialité et traitement distant",

        // Help, information, sharing and import
        "Help on this device" to "Aide sur cet appareil", "Local diagnostics" to
            "Diagnostics locaux", "Speed Recovery" to "Récupération Speed", "About this keyboard" to
            "À propos de ce clavier", "Information" to "Informations", "Open-source licences" to
            "Licences open source", "Export public preset" to "Exporter un préréglage public",
        "Show public exchange code" to "Afficher le code d’échange public", "Paste exchange code" to
            "Coller un code d’échange", "Import exchange code" to "Importer un code d’échange",
        "Personal backup" to "Sauvegarde personnelle", "Import preset or backup" to
            "Importer un préréglage ou une sauvegarde", "Restore previous configuration" to
            "Restaurer la configuration précédente", "Previous configuration is unavailable" to
            "La configuration précédente est indisponible",
        "Export / share keyboard preview JPG" to
            "Exporter ou partager l’aperçu du clavier en JPG",

        // Shared error messages
        "Backup could not be prepared" to "Impossible de préparer la sauvegarde",
        "Unavailable file" to "Fichier indisponible", "Unavailable image" to "Image indisponible",
        "Invalid image" to "Image invalide", "Unavailable destination" to "Destination indisponible",
        "Export failed; check available storage" to
            "Échec de l’exportation ; vérifiez l’espace disponible",
        "Wrong password, corrupted file or unsupported backup" to
            "Mot de passe incorrect, fichier endommagé ou sauvegarde non prise en charge",

        // Macro editor
        "Save macro" to "Enregistrer la macro", "＋ Add macro" to "＋ Ajouter une macro",
        "Examples" to "Exemples", "Options" to "Options", "Review as new macro" to
            "Vérifier comme nouvelle macro", "Try it" to "Essayer", "Advanced options" to
            "Options avancées", "Duplicate or delete macro" to "Dupliquer ou supprimer la macro",
        "The text goes into your message box. You still decide when to send." to
            "Le texte est inséré dans votre message. Vous décidez toujours quand l’envoyer.",
        "Use this example →" to "Utiliser cet exemple →",
        "Start from scratch" to "Partir de zéro", "Group" to "Groupe",
        "Language" to "Langue", "Capitalization" to "Casse",
        "Other macro" to "Autre macro", "Emoji code" to "Code emoji",
        "Try expansion" to "Tester le développement",
        "Preview date and time formats" to "Aperçu des formats de date et d’heure",
        "Visible trigger choices" to "Choix de déclencheurs visibles",
        "Date and time formats" to "Formats de date et d’heure",
        "Clear macro frequency counts" to "Effacer les compteurs d’utilisation des macros",
        "Select macros to delete" to "Sélectionner les macros à supprimer",
        "Delete selected macros" to "Supprimer les macros sélectionnées",

        // Shared failures and hub summaries
        "Could not complete this action. Check your entry and try again." to
            "Impossible d’effectuer cette action. Vérifiez votre saisie et réessayez.",
        "Could not complete this action. Please try again." to
            "Impossible d’effectuer cette action. Réessayez.",
        "Could not apply this choice. Please try again." to
            "Impossible d’appliquer ce choix. Réessayez.",
        "%s is required" to "Le champ %s est obligatoire",
        "Complete the required field: %s" to "Remplissez le champ obligatoire : %s",
        "Close %s" to "Fermer %s", "%s profile is active" to "Le profil %s est actif",
        "%s is active" to "%s est actif", "Writing tools" to "Outils de rédaction",
        "Data and privacy" to "Données et confidentialité",
        "Layout and dictionaries" to "Disposition et dictionnaires",
        "Theme, type and touch feedback" to "Thème, police et retour tactile",
        "Size, position and assignments" to "Taille, position et attributions",
        "Suggestions and local learning" to "Suggestions et apprentissage local",
        "Your saved vocabulary" to "Votre vocabulaire enregistré",
        "Abbreviations and expansions" to "Abréviations et développements",
        "Saved phrase slots" to "Emplacements de phrases enregistrées",
        "History, images and pins" to "Historique, images et éléments épinglés",
        "Speech language and controls" to "Langue et commandes de dictée",
        "Provider, model and privacy" to "Fournisseur, modèle et confidentialité",
        "Export, import and recovery" to "Exportation, importation et récupération",
        "Private mode and data controls" to "Mode privé et gestion des données",
        "Version, notices and diagnostics" to "Version, notices et diagnostic",

        // Confirmation actions and prompts
        "Review change" to "Vérifier la modification",
        "Confirm change" to "Confirmer la modification",
        "Reset listed data" to "Réinitialiser les données indiquées",
        "Apply assignments" to "Appliquer les attributions",
        "Import words" to "Importer des mots",
        "Fetch models" to "Récupérer les modèles",
        "Export unencrypted" to "Exporter sans chiffrement",
        "Save patterns" to "Enregistrer les modèles",
        "Save assignment" to "Enregistrer l’attribution",
        "Delete all personal words?" to "Supprimer tous les mots personnels ?",
        "Delete every macro and phrase?" to "Supprimer toutes les macros et phrases ?",
        "Erase settings, macros, phrases and personal words?" to
            "Effacer les paramètres, les macros, les phrases et les mots personnels ?",
        "Delete the locally stored key? This does not revoke it with the provider." to
            "Supprimer la clé stockée localement ? Cela ne la révoque pas auprès du fournisseur.",
        "Delete all saved text clips and images, including pins? Android’s current clipboard is unchanged." to
            "Supprimer tous les textes et images enregistrés, y compris les éléments épinglés ? Le presse-papiers actuel d’Android reste inchangé.",
        "Delete all saved clips, including pins and images hidden by this filter? This does not alter Android's current clipboard." to
            "Supprimer tous les éléments enregistrés, y compris les éléments épinglés et les images masquées par ce filtre ? Le presse-papiers actuel d’Android reste inchangé.",
        "Delete the last 20 saved translation entries from this device? Provider-held records are not deleted." to
            "Supprimer de cet appareil les 20 dernières traductions enregistrées ? Les données conservées par le fournisseur ne sont pas supprimées.",
        "Delete all local learned counts and correction rejections? Manually saved words are kept." to
            "Supprimer tous les compteurs d’apprentissage locaux et les refus de correction ? Les mots enregistrés manuellement sont conservés.",
        "Delete learned names, email/website addresses, word-pair counts and correction rejections? Your manually saved personal words are kept." to
            "Supprimer les noms appris, les adresses e-mail et Web, les compteurs de paires de mots et les refus de correction ? Vos mots personnels enregistrés manuellement sont conservés.",
        "Restore the last saved settings snapshot?" to
            "Restaurer le dernier instantané des paramètres enregistrés ?",
        "Restore prediction defaults for all profiles? Local learning will be turned off. Saved personal words and existing learned counts are kept." to
            "Rétablir les suggestions par défaut pour tous les profils ? L’apprentissage local sera désactivé. Les mots personnels et les compteurs déjà appris sont conservés.",
        "This backup will contain readable personal data. Export without encryption?" to
            "Cette sauvegarde contiendra des données personnelles lisibles. Exporter sans chiffrement ?",
        "Replace current settings and personal words/macros/phrases? The previous configuration remains recoverable." to
            "Remplacer les paramètres actuels ainsi que les mots personnels, macros et phrases ? La configuration précédente restera récupérable.",
        "Discard the uncommitted gesture draft and reload restored settings?" to
            "Abandonner le brouillon de gestes non appliqué et recharger les paramètres restaurés ?",
        "No valid previous configuration" to "Aucune configuration précédente valide",
        "Settings could not be reset; existing data may remain." to
            "Impossible de réinitialiser les paramètres ; des données existantes peuvent subsister.",
        "Could not save interface language. Previous choice is preserved." to
            "Impossible d’enregistrer la langue de l’interface. Le choix précédent est conservé.",
        "You can keep up to 32 profiles. Delete one before adding another." to
            "Vous pouvez conserver jusqu’à 32 profils. Supprimez-en un avant d’en ajouter un autre.",

        // Section notices
        "Suggestions and dictionaries work on this device. Local learning remains a separate opt-in." to
            "Les suggestions et les dictionnaires fonctionnent sur cet appareil. L’apprentissage local nécessite une activation distincte.",
        "Saved on this device. Exact capitalization is preserved. Tap a word to edit it." to
            "Enregistré sur cet appareil. La casse exacte est conservée. Touchez un mot pour le modifier.",
        "Imports are reviewed before adding words. Export all words or the current search and language filter." to
            "Les importations sont vérifiées avant l’ajout des mots. Exportez tous les mots ou ceux correspondant à la recherche et au filtre de langue actuels.",
        "Manually saved words stay until you remove them. Learning remains opt-in; private, password and no-learning fields remain excluded." to
            "Les mots enregistrés manuellement sont conservés jusqu’à leur suppression. L’apprentissage reste facultatif ; les champs privés, de mot de passe et sans apprentissage restent exclus.",
        "Address suggestions need two completed uses. Only addresses you type yourself are learned, not autofill, pasted text or contacts. Website learning keeps origins only, never links with paths, sign-in tokens or query strings." to
            "Les suggestions d’adresses nécessitent deux saisies complètes. Seules les adresses que vous saisissez sont apprises, jamais le remplissage automatique, le texte collé ou les contacts. L’apprentissage Web ne conserve que les origines des sites, jamais les chemins, les jetons de connexion ou les paramètres d’URL.",
        "Password, Private Mode and no-personalized-learning fields are excluded. Base dictionaries remain separate from your words." to
            "Les champs de mot de passe, le mode privé et les champs sans apprentissage personnalisé sont exclus. Les dictionnaires de base restent séparés de vos mots.",
        "Optional AI is off by default. Setup does not authorize uploads. Provider charges and retention policies apply." to
            "L’IA facultative est désactivée par défaut. La configuration n’autorise aucun envoi. Les frais et politiques de conservation du fournisseur s’appliquent.",
        "Typing and dictionaries stay on this device. Private Mode blocks AI, prediction, learning, clipboard capture and text previews." to
            "La saisie et les dictionnaires restent sur cet appareil. Le mode privé bloque l’IA, les suggestions, l’apprentissage, la capture du presse-papiers et les aperçus de texte.",
        "Enable optional AI and leave Private Mode before fetching models." to
            "Activez l’IA facultative et quittez le mode privé avant de récupérer les modèles.",
        "Choose a text provider and valid model in Optional AI first." to
            "Choisissez d’abord un fournisseur de texte et un modèle valide dans IA facultative.",
        "Off by default. Enabling cleanup requires separate permission to send the stopped transcript to your chosen provider." to
            "Désactivé par défaut. Activer le nettoyage nécessite une autorisation distincte pour envoyer la transcription arrêtée au fournisseur choisi.",
        "Offline English/French is the default. Tap Stop to process and insert once; cloud audio and transcript refinement require separate consent." to
            "L’anglais et le français hors ligne sont utilisés par défaut. Touchez Arrêter pour traiter et insérer une seule fois ; l’audio en ligne et l’amélioration de transcription nécessitent des consentements distincts.",

        // Macro editor details
        "Discard this draft?" to "Abandonner ce brouillon ?",
        "Your saved macros will stay unchanged." to
            "Vos macros enregistrées resteront inchangées.", "Date" to "Date",
        "Time" to "Heure", "Insert" to "Insérer",
        "Group (optional)" to "Groupe (facultatif)", "Language tag" to "Code de langue",
        "Other language tag…" to "Autre code de langue…",
        "Insert a Unicode character" to "Insérer un caractère Unicode",
        "No other macro available" to "Aucune autre macro disponible",
        "Insert another macro" to "Insérer une autre macro",
        "A preview only. Nothing is inserted into another app or sent." to
            "Aperçu uniquement. Rien n’est inséré dans une autre application ni envoyé.",
        "A short name to find this later, like “thanks”." to
            "Un nom court pour le retrouver, comme « merci ».",
        "Applies to suggestions for a typed shortcut. The Macros drawer always shows every saved macro." to
            "S’applique aux suggestions d’un raccourci saisi. Le panneau Macros affiche toujours toutes les macros enregistrées.",
        "Choices and ranking" to "Choix et classement",
        "Choose an example, then make it yours. Nothing is saved until you tap Save." to
            "Choisissez un exemple et personnalisez-le. Rien n’est enregistré avant de toucher Enregistrer.",
        "Choose only the macros you want to delete." to
            "Choisissez uniquement les macros à supprimer.",
        "Clear frequency counts?" to "Effacer les compteurs d’utilisation ?",
        "Counts stay on this device and are recorded only while opted in, after explicit selection in a non-sensitive field. Turning this off stops collection and ranking; saved counts remain until cleared." to
            "Les compteurs restent sur cet appareil et ne sont enregistrés que si l’option est activée, après une sélection explicite dans un champ non sensible. La désactivation arrête la collecte et le classement ; les compteurs enregistrés restent jusqu’à leur suppression.",
        "Extra tools stay here, not in the basic form. Your existing macro settings are preserved." to
            "Les outils supplémentaires restent ici, hors du formulaire de base. Les paramètres de vos macros existantes sont conservés.",
        "Give it a shortcut and save the full text." to
            "Attribuez-lui un raccourci et enregistrez le texte complet.",
        "How to use it" to "Comment l’utiliser",
        "INSERT INTO YOUR TEXT" to "INSÉRER DANS VOTRE TEXTE",
        "Loading your macros…" to "Chargement de vos macros…",
        "More options" to "Plus d’options",
        "No saved macros to delete." to "Aucune macro enregistrée à supprimer.",
        "Pick something useful" to "Choisissez un élément utile",
        "Preparing local preview…" to "Préparation de l’aperçu local…",
        "Review as a new macro?" to "Vérifier comme nouvelle macro ?",
        "Search macros" to "Rechercher des macros", "Shortcut" to "Raccourci",
        "Tap an item to edit it. To use one, open Macros on your keyboard and choose the saved text." to
            "Touchez un élément pour le modifier. Pour l’utiliser, ouvrez Macros sur votre clavier et choisissez le texte enregistré.",
        "Text to insert" to "Texte à insérer",
        "This is what it inserts" to "Voici le texte inséré",
        "Use these formats?" to "Utiliser ces formats ?",
        "Your macros could not be loaded. Existing data has not been overwritten. Close this screen and try again." to
            "Impossible de charger vos macros. Les données existantes n’ont pas été écrasées. Fermez cet écran et réessayez.",

        // Short shared labels
        "French" to "Français", "Text" to "Texte", "Command" to "Commande",
        "Macro" to "Macro", "Disable" to "Désactiver", "Enable" to "Activer",
        "Restore default" to "Rétablir la valeur par défaut",
        "Repeat" to "Répéter",
        "Safe preview gestures" to "Gestes d’aperçu sécurisé",
        "All" to "Tous", "Pinned" to "Épinglés", "Images" to "Images",
        "Edit" to "Modifier", "Move / swap" to "Déplacer ou permuter",
        "Edit word and language" to "Modifier le mot et la langue",
        "Delete word" to "Supprimer le mot",

        // Long guidance and consent messages
        "123/ABC shortcuts: tap switches numbers and letters. Drag upper-left to cut the current selection, or select and cut all available text when there is no selection; drag up to copy, down to paste, or lower-left for voice. Up-and-return selects and copies all available text. Whole-text actions require a complete bounded editor snapshot; Cut All copies successfully before deleting and refuses unsupported or changed context. For an existing selection, a compatible host may use its native Cut after verification. An uncertain result is never retried. Selected-only Copy and Cut remain in the menu. Circle selects all. Down-and-return opens optional clipboard history; lower-left-and-return also starts voice. Voice options are in Settings → Voice. Straight left opens Translate; left-and-return advances profiles, right-and-return goes back. Hold, then choose a grid slot for a quick phrase. Direction maps do not mirror in left-handed mode." to
            "Raccourcis 123/ABC : un appui alterne entre chiffres et lettres. Glissez en haut à gauche pour couper la sélection, ou sélectionner et couper tout le texte disponible en l’absence de sélection ; vers le haut pour copier, vers le bas pour coller, ou en bas à gauche pour la dictée. Un aller-retour vers le haut sélectionne et copie tout le texte disponible. Les actions sur tout le texte nécessitent un instantané complet et de taille limitée du champ ; Tout couper copie avec succès avant de supprimer et refuse un contexte non pris en charge ou modifié. Pour une sélection existante, une application compatible peut utiliser sa commande Couper native après vérification. Un résultat incertain n’est jamais retenté. Copier et Couper uniquement la sélection restent dans le menu. Un cercle sélectionne tout. Un aller-retour vers le bas ouvre l’historique facultatif du presse-papiers ; un aller-retour en bas à gauche lance aussi la dictée. Les options vocales se trouvent dans Paramètres → Dictée. Un glissement vers la gauche ouvre Traduire ; un aller-retour à gauche passe au profil suivant, et à droite au précédent. Maintenez, puis choisissez un emplacement de la grille pour une phrase rapide. Les directions ne sont pas inversées en mode gaucher.",
        "Review or customize each key in Gesture assignments. With TalkBack, a key’s long-click action opens all its alternatives. Ordinary holds keep their assigned action." to
            "Vérifiez ou personnalisez chaque touche dans Attribution des gestes. Avec TalkBack, un appui long sur une touche ouvre toutes ses variantes. Les appuis longs ordinaires conservent leur action attribuée.",
        "Tap the hand key to hide the keyboard. Drag left toward Menu to open it. Swipe up/down to resize in 20 dp steps; swipe right docks right. Alignment remains available in geometry settings." to
            "Touchez la touche main pour masquer le clavier. Glissez à gauche vers Menu pour l’ouvrir. Glissez en haut ou en bas pour redimensionner par pas de 20 dp ; à droite pour ancrer à droite. L’alignement reste disponible dans les paramètres de dimensions.",
        "Both grids remain complete. On narrow windows, spacing and labels adapt to fit. Landscape gives more room for two-thumb typing; split grids stay at opposite screen edges." to
            "Les deux grilles restent complètes. Dans les fenêtres étroites, les espacements et les libellés s’adaptent. Le mode paysage offre plus d’espace pour saisir avec les deux pouces ; les grilles séparées restent aux bords opposés de l’écran.",
        "Space up-and-return toggles selection mode; down-and-return is an alias. When armed, Space is tinted and shows selection handles. Drag Space horizontally to select, or use either vertical return to cancel the mode without deleting text. Straight Space up still toggles symbol legends. Blank labels remain in Appearance or custom gesture assignments. Hold alphabet Space and release for 0; hold Menu for the system keyboard picker. Numeric Space retains its picker shortcut. An owned selection preview is safely cancelled before the hold action; custom Hold mappings retain priority. Numeric 0 fills the footer and an upward drag on it enters the decimal separator." to
            "Un aller-retour vers le haut sur Espace active ou désactive la sélection ; vers le bas produit le même effet. Quand la sélection est active, Espace est coloré et affiche des poignées. Glissez horizontalement sur Espace pour sélectionner, ou effectuez un aller-retour vertical pour annuler ce mode sans supprimer le texte. Un glissement simple vers le haut sur Espace affiche ou masque toujours les symboles. Les libellés masqués restent réglables dans Apparence ou les gestes personnalisés. Maintenez puis relâchez Espace alphabétique pour saisir 0 ; maintenez Menu pour choisir le clavier système. Espace numérique conserve son raccourci de sélection. Tout aperçu de sélection contrôlé par le clavier est annulé de façon sûre avant l’action d’appui long ; les attributions personnalisées restent prioritaires. Le 0 numérique remplit le pied du clavier ; glisser vers le haut sur celui-ci insère le séparateur décimal.",
        "Plain R up is Shift. Its effective mapped arrow lights blue when armed; double underline means Caps Lock. R up-and-return capitalizes the first letter of an unselected word normally, or the whole word when Caps Lock is already locked. Without Caps Lock, selected text starts with an initial capital on each word; repeat to make the whole selection ALL CAPS. An already initial-capital word also becomes ALL CAPS. With Caps Lock, the first return makes the word or selection ALL CAPS. R down-and-return lowercases. Custom assignments remain authoritative." to
            "Un glissement simple vers le haut sur R active Majuscule. La flèche attribuée s’allume en bleu ; un double soulignement indique le verrouillage des majuscules. Un aller-retour vers le haut sur R met normalement en majuscule la première lettre d’un mot non sélectionné, ou tout le mot si le verrouillage est déjà actif. Sans verrouillage, le texte sélectionné reçoit une majuscule au début de chaque mot ; répétez pour tout mettre en MAJUSCULES. Un mot commençant déjà par une majuscule passe aussi entièrement en MAJUSCULES. Avec le verrouillage, le premier aller-retour met le mot ou la sélection entièrement en MAJUSCULES. Un aller-retour vers le bas sur R met en minuscules. Les attributions personnalisées restent prioritaires.",
        "Try a small adjustment, then test your keyboard. Restore gesture defaults on Layout and gestures if needed. Visible characters and terminal options apply to all profiles." to
            "Essayez un petit ajustement, puis testez le clavier. Rétablissez les gestes par défaut dans Disposition et gestes si nécessaire. Les caractères visibles et les options de terminal s’appliquent à tous les profils.",
        "Repeat deletes while held. Safe preview arms a counted deletion without changing text; release applies only the verified preview, and cancel makes no change. It requires a stable editable context and undo snapshot of at most 8,192 UTF-16 units. Password, Private Mode and protected fields disable safe preview." to
            "Répéter supprime pendant l’appui long. L’aperçu sécurisé prépare une suppression comptée sans modifier le texte ; relâcher applique uniquement l’aperçu vérifié, et annuler ne change rien. Un champ éditable stable et un instantané d’annulation d’au plus 8 192 unités UTF-16 sont nécessaires. Les mots de passe, le mode privé et les champs protégés désactivent l’aperçu sécurisé.",
        "By default, a direct closed circle starting on Delete previews all text before you lift, without requiring a hold. Release applies the verified preview once; cancel or Undo reverses safely when the editor is unchanged. This is independent of the Delete hold preference." to
            "Par défaut, un cercle fermé commençant directement sur Supprimer prévisualise tout le texte avant de relever le doigt, sans appui long préalable. Relâcher applique une seule fois l’aperçu vérifié ; annuler ou utiliser Annuler revient en arrière de façon sûre si le champ n’a pas changé. Ce fonctionnement est indépendant de la préférence d’appui long sur Supprimer.",
        "Hold Delete still until the red preview bar appears. Scrub left for preceding words or right for following words; return to the starting horizontal position to clear the count. A full closed circle previews all text. Release applies once. Move into the red top Cancel strip, leave the keyboard, or add a second finger to cancel. An incomplete circle deletes nothing. Preview shows counts, never editor text. Quick taps and drags keep their ordinary behavior." to
            "Maintenez Supprimer immobile jusqu’à l’apparition de la barre d’aperçu rouge. Glissez à gauche pour les mots précédents ou à droite pour les suivants ; revenez à la position horizontale initiale pour remettre le compteur à zéro. Un cercle complet fermé prévisualise tout le texte. Relâchez pour appliquer une fois. Entrez dans la bande rouge Annuler en haut, quittez le clavier ou ajoutez un second doigt pour annuler. Un cercle incomplet ne supprime rien. L’aperçu affiche des nombres, jamais le texte du champ. Les appuis et glissements rapides gardent leur comportement habituel.",
        "Alphabet and numeric layers have independent assignments. Menu remains protected. 123/Delete holds keep their dedicated phrase/repeat behavior. Text, commands, macros and disabled slots are supported; gestures intercepted by zoom/selection still follow those modes. Commands are shown, not executed against other apps, in this practice area." to
            "Les couches alphabétique et numérique ont des attributions indépendantes. Menu reste protégé. Les appuis longs sur 123/Supprimer conservent leurs fonctions de phrases/répétition. Texte, commandes, macros et emplacements désactivés sont pris en charge ; les gestes interceptés par le zoom ou la sélection suivent toujours ces modes. Dans cet espace d’exercice, les commandes sont affichées mais ne sont pas exécutées dans d’autres applications.",
        "This preset enables only accepted-word spacing, next-word prediction and quick double-Space period. Suggestions must also be ON for candidate chips. A host editor may still reject an edit; the preset does not bypass privacy or editor safety checks." to
            "Ce préréglage active uniquement l’espace après un mot accepté, la suggestion du mot suivant et le point par double espace rapide. Les suggestions doivent aussi être ACTIVÉES pour afficher les propositions. L’application peut toujours refuser une modification ; le préréglage ne contourne ni la confidentialité ni les contrôles de sécurité du champ.",
        "Local adaptation learns repeated words and names (including hyphenated names) with their capitalization, chosen suggestions, and common word pairs. Tap your own spelling once to see it in future suggestions. Other words and pairs need two uses to affect ranking. Backspace-rejected corrections are remembered locally. No sentences or contacts are saved; bounded counts and rejection preferences expire after 90 days and stay out of backups. Notepad and clipboard contents are not training data. Turning this off stops use and new learning; Clear removes counts, learned email/website addresses and rejection preferences. No cloud service is used." to
            "L’adaptation locale apprend les mots et noms répétés (y compris les noms avec un trait d’union) avec leur casse, les suggestions choisies et les paires de mots courantes. Touchez une fois votre propre orthographe pour la retrouver dans les suggestions suivantes. Les autres mots et paires doivent être utilisés deux fois pour influencer le classement. Les corrections rejetées par retour arrière sont mémorisées localement. Aucune phrase ni aucun contact n’est enregistré ; les compteurs limités et préférences de rejet expirent après 90 jours et sont exclus des sauvegardes. Le bloc-notes et le presse-papiers ne servent pas à l’apprentissage. Désactiver l’option arrête l’utilisation et tout nouvel apprentissage ; Effacer supprime les compteurs, les adresses e-mail/Web apprises et les préférences de rejet. Aucun service en ligne n’est utilisé.",
        "History is on by default for new settings; an existing OFF choice is preserved. Turn this switch off at any time. While Speed is visible in an eligible field, permitted current plain text and supported PNG/JPEG/WebP images may be saved, including copies from another app. Android can deny access; Speed does not monitor hidden/background clipboard changes or recover past Android clipboard items. The latest copied text is shown once in the clipboard list. Unpinned items expire after one hour. Passwords, Private Mode, no-personalized-learning fields and source-marked sensitive clips are never retained. Clipboard history is excluded from public presets and automatic system backups. You can explicitly include retained clips in a manual full backup." to
            "L’historique est activé par défaut pour les nouveaux paramètres ; un choix DÉSACTIVÉ existant est conservé. Vous pouvez désactiver cette option à tout moment. Lorsque Speed est visible dans un champ admissible, le texte brut autorisé et les images PNG/JPEG/WebP prises en charge peuvent être enregistrés, y compris les copies venant d’une autre application. Android peut refuser l’accès ; Speed ne surveille pas le presse-papiers en arrière-plan ou lorsqu’il est masqué, et ne récupère pas les anciens éléments d’Android. Le dernier texte copié apparaît une seule fois dans la liste. Les éléments non épinglés expirent après une heure. Les mots de passe, le mode privé, les champs sans apprentissage personnalisé et les éléments marqués sensibles par leur source ne sont jamais conservés. L’historique est exclu des préréglages publics et des sauvegardes système automatiques. Vous pouvez inclure explicitement les éléments conservés dans une sauvegarde complète manuelle.",
        "Static PNG/JPEG/WebP images retain their original bytes and metadata. Maximum 8 MiB each; bounded local image storage. Image insertion works only in compatible fields. Manage or delete images here; paste them from the keyboard clipboard panel." to
            "Les images statiques PNG/JPEG/WebP conservent leurs octets et métadonnées d’origine. Maximum 8 Mio par image ; le stockage local est limité. L’insertion d’images fonctionne uniquement dans les champs compatibles. Gérez ou supprimez les images ici ; collez-les depuis le panneau presse-papiers du clavier.",
        "Changing either consent cancels any active voice operation. Voice selections and consents are not included in public presets or personal backups. Cloud audio and transcript refinement are each off by default. Password, private and no-learning fields block voice. Provider keys alone do not authorize uploads." to
            "Modifier l’un des consentements annule toute opération vocale active. Les choix vocaux et consentements sont exclus des préréglages publics et des sauvegardes personnelles. L’audio en ligne et l’amélioration de transcription sont chacun désactivés par défaut. Les champs de mot de passe, privés et sans apprentissage bloquent la dictée. Les clés de fournisseur seules n’autorisent aucun envoi.",
        "English: comma, full stop, question mark, exclamation mark, new line. Français : virgule, point, point d’interrogation, point d’exclamation, nouvelle ligne. Explicit command substitutions do not guarantee automatic punctuation." to
            "Anglais : comma, full stop, question mark, exclamation mark, new line. Français : virgule, point, point d’interrogation, point d’exclamation, nouvelle ligne. La substitution de commandes explicites ne garantit pas la ponctuation automatique.",
        "Dictation starts only when you tap the microphone. Microphone permission is requested then. The voice strip shows the selected mode, real microphone level and elapsed capture time; nothing streams into the editor. Tap Stop to process and insert once into the unchanged original field. Natural pauses do not stop or process dictation. The 5-minute cap pauses capture and waits for Stop. Cancel discards the pending segment. Changing fields or entering Private Mode cancels it. A finished result blocked at insertion can be copied deliberately or discarded. Check the field first if insertion was uncertain. Recovery is temporary and cleared on Close, hide, a new recording or privacy/consent changes; it is not a transcript history. Audio is held only in memory, never saved." to
            "La dictée démarre uniquement lorsque vous touchez le microphone. L’autorisation du microphone est demandée à ce moment-là. La barre vocale affiche le mode choisi, le niveau réel du microphone et la durée de capture ; rien n’est transmis progressivement au champ. Touchez Arrêter pour traiter et insérer une seule fois dans le champ d’origine resté inchangé. Les pauses naturelles n’arrêtent pas la dictée et ne lancent pas son traitement. La limite de 5 minutes met la capture en pause et attend Arrêter. Annuler abandonne le segment en attente. Changer de champ ou passer en mode privé l’annule. Un résultat terminé dont l’insertion a été bloquée peut être copié volontairement ou supprimé. Vérifiez d’abord le champ si l’insertion est incertaine. La récupération est temporaire et s’efface à la fermeture, au masquage, au nouvel enregistrement ou lors d’un changement de confidentialité ou consentement ; ce n’est pas un historique de transcriptions. L’audio reste uniquement en mémoire, jamais enregistré.",
        "Optional refinement uses the existing text provider/model and saved provider key. Only the stopped segment's transcript is sent, never audio or surrounding editor text. Structure or Polish may adjust punctuation, capitalization and paragraph breaks only. Every word stays in order, including spoken questions and commands; they are not answered or followed. If cleanup changes words, the original transcript is kept with a notice. Speech recognition can still be wrong. Longer transcripts use a larger output allowance and may cost more. Stop authorizes processing and guarded insertion. Review the inserted result." to
            "L’amélioration facultative utilise le fournisseur et modèle de texte existants ainsi que la clé enregistrée. Seule la transcription du segment arrêté est envoyée, jamais l’audio ni le texte environnant du champ. Structurer ou Peaufiner peut uniquement ajuster la ponctuation, les majuscules et les paragraphes. Chaque mot reste dans son ordre, y compris les questions et les commandes dictées : elles ne reçoivent pas de réponse et ne sont pas exécutées. Si la correction change les mots, la transcription originale est conservée avec un avis. La reconnaissance vocale peut néanmoins se tromper. Les longues transcriptions disposent d’une limite de sortie plus élevée et peuvent coûter davantage. Arrêter autorise le traitement et l’insertion protégée. Vérifiez le résultat inséré.",
        "Model availability is not verified automatically. Enter a model supported by your provider account. Provider charges may apply. Your personal API key is encrypted at rest, excluded from backups, and never displayed; this cannot guarantee security on a compromised device." to
            "La disponibilité du modèle n’est pas vérifiée automatiquement. Saisissez un modèle pris en charge par votre compte fournisseur. Des frais peuvent s’appliquer. Votre clé API personnelle est chiffrée au repos, exclue des sauvegardes et jamais affichée ; cela ne garantit pas sa sécurité sur un appareil compromis.",
        "Text AI output can be wrong. In this panel, review before Copy or guarded Apply/Insert; nothing inserts automatically. Voice is separate: Stop processes and inserts the stopped segment once when its original field is unchanged. Changing editor context invalidates Insert/Undo. Live starts OFF each panel and stops on Clear, Close, errors or window/session changes; already transmitted text cannot be recalled. Only the explicit Fetch models action sends an authenticated metadata request from this page; it never sends editor text." to
            "Les réponses de l’IA de texte peuvent être erronées. Dans ce panneau, vérifiez avant Copier ou Appliquer/Insérer avec protection ; rien n’est inséré automatiquement. La dictée est distincte : Arrêter traite et insère le segment arrêté une seule fois si le champ d’origine est inchangé. Changer de contexte invalide Insérer/Annuler. Le mode en direct est DÉSACTIVÉ à l’ouverture de chaque panneau et s’arrête lors d’un effacement, d’une fermeture, d’une erreur ou d’un changement de fenêtre/session ; le texte déjà transmis ne peut pas être rappelé. Seule l’action explicite Récupérer les modèles envoie une requête de métadonnées authentifiée depuis cette page ; elle n’envoie jamais le texte du champ.",
        "Speed must process the current editor to type, suggest and edit. Typing and dictionaries stay on this device. Voice defaults to offline English/French. Separately consented cloud voice uploads audio only after Stop; independently consented refinement uploads only the stopped transcript. Neither streams into the editor. Capture pauses at 5 minutes, and audio is never saved. Cancel cannot recall already transmitted bytes. Both consents are off by default and revocable in Voice settings. Optional text AI is off by default. Manual Send transmits reviewed source text; separately consented Live Translate sends only its source box after a pause, never ambient editor text or audio. Live may incur repeated provider charges and retention; it stops on Clear, Close, errors or window/session changes. AI is blocked in private/password/no-learning sessions. No keystrokes, editor contents, audio or transcripts are logged. Translate keeps the latest 20 source/result entries encrypted on this device while Save history is on. It does not send history automatically and excludes it from backups/exports. You can disable saving or clear existing entries in Translate History. Private/password sessions disable prediction, learning, automatic macros, clipboard capture and text previews." to
            "Speed doit traiter le champ actuel pour saisir, suggérer et modifier. La saisie et les dictionnaires restent sur cet appareil. La dictée utilise par défaut l’anglais/français hors ligne. La dictée en ligne, soumise à un consentement distinct, envoie l’audio uniquement après Arrêter ; l’amélioration, soumise à un consentement indépendant, envoie uniquement la transcription arrêtée. Aucune des deux n’insère progressivement dans le champ. La capture se met en pause après 5 minutes et l’audio n’est jamais enregistré. Annuler ne peut pas rappeler les octets déjà transmis. Les deux consentements sont désactivés par défaut et révocables dans les paramètres de dictée. L’IA de texte facultative est désactivée par défaut. Envoyer transmet manuellement le texte source vérifié ; la traduction en direct, soumise à un consentement distinct, envoie uniquement sa zone source après une pause, jamais le texte environnant du champ ni l’audio. Le mode en direct peut entraîner des frais répétés et une conservation par le fournisseur ; il s’arrête à l’effacement, à la fermeture, en cas d’erreur ou de changement de fenêtre/session. L’IA est bloquée dans les sessions privées, de mot de passe ou sans apprentissage. Aucune frappe, aucun contenu de champ, audio ou transcription n’est journalisé. Traduire conserve les 20 dernières entrées source/résultat chiffrées sur cet appareil si Enregistrer l’historique est activé. Cet historique n’est pas envoyé automatiquement et est exclu des sauvegardes/exportations. Vous pouvez désactiver l’enregistrement ou effacer les entrées dans l’historique de traduction. Les sessions privées/de mot de passe désactivent les suggestions, l’apprentissage, les macros automatiques, la capture du presse-papiers et les aperçus de texte.",
        "Gemini terms require age 18+ and professional/business use, not consumer use, and restrict clients likely accessed by minors. Review eligibility before use. Gemini unpaid services may use prompts and responses for product improvement and human review. Do not send personal or sensitive information." to
            "Les conditions de Gemini exigent au moins 18 ans et un usage professionnel, non grand public, et restreignent les clients susceptibles d’être utilisés par des mineurs. Vérifiez votre admissibilité avant utilisation. Les services gratuits de Gemini peuvent utiliser les requêtes et réponses pour améliorer leurs produits et pour une vérification humaine. N’envoyez aucune information personnelle ou sensible.",
        "Claude API retention varies by account and agreement. Review the applicable policy." to
            "La conservation par l’API Claude varie selon le compte et l’accord. Consultez la politique applicable.",
        "Groq may retain temporary reliability or abuse-monitoring logs. Account-specific zero-data-retention controls may be available; this app does not enable them or promise zero retention. Review your account policy and costs." to
            "Groq peut conserver temporairement des journaux de fiabilité ou de surveillance des abus. Des contrôles sans conservation peuvent être disponibles selon le compte ; cette application ne les active pas et ne promet aucune conservation nulle. Vérifiez la politique et les coûts de votre compte.",
        "OpenAI requests use store:false; this is not a promise of zero retention. Review the applicable policy." to
            "Les requêtes OpenAI utilisent store:false ; cela ne garantit pas l’absence de conservation. Consultez la politique applicable.",
        "Reset keyboard settings and permanently erase profiles, macros, phrases, words, saved clips, translation history, unfinished Games runs, practice records, learning progress, learned prediction data, emoji preferences, background photos, cached AI model lists and locally saved API keys? Voice and Live Translate preferences and consent will also reset. Saved Notes, reminders, pinned unit-conversion pairs and exported files are kept. Provider keys are not revoked; provider-held records are not deleted." to
            "Réinitialiser les paramètres du clavier et effacer définitivement les profils, macros, phrases, mots, éléments enregistrés du presse-papiers, historique de traduction, parties de jeux inachevées, exercices, progression d’apprentissage, données de suggestion apprises, préférences emoji, photos d’arrière-plan, listes de modèles IA en cache et clés API enregistrées localement ? Les préférences et consentements de dictée et de traduction en direct seront aussi réinitialisés. Les notes, rappels, paires de conversion épinglées et fichiers exportés sont conservés. Les clés ne sont pas révoquées auprès des fournisseurs ; leurs données ne sont pas supprimées.",
        "Reset was only partially completed. Some local data or API credentials could not be deleted. Try reset again; revoke API keys with the provider if needed." to
            "La réinitialisation n’a été que partielle. Certaines données locales ou informations d’accès API n’ont pas pu être supprimées. Réessayez ; révoquez les clés API auprès du fournisseur si nécessaire.",
        "Off by default. Typing and dictionaries remain local. Voice defaults to offline English/French, with independent optional audio-upload and transcript-refinement consents in Voice settings. Voice only processes/inserts after Stop, never streams inline; capture pauses at 5 minutes and audio is never saved. Cancel cannot recall remote bytes. Manual AI sends only the source you review and explicitly Send. Dedicated Translate also offers separately consented Live for its source box only: after a typing pause it may send repeated requests, each subject to provider cost and retention. No ambient editor text is sent. This text panel never sends audio. Private/password/no-learning sessions block AI." to
            "Désactivée par défaut. La saisie et les dictionnaires restent locaux. La dictée utilise l’anglais/français hors ligne par défaut, avec des consentements facultatifs indépendants pour l’envoi audio et l’amélioration de transcription dans ses paramètres. La dictée traite/insère uniquement après Arrêter, sans insertion progressive ; la capture se met en pause après 5 minutes et l’audio n’est jamais enregistré. Annuler ne rappelle pas les octets distants. L’IA manuelle envoie uniquement la source que vous vérifiez et envoyez explicitement. Traduire propose aussi un mode en direct avec consentement distinct, uniquement pour sa zone source : après une pause de saisie, il peut envoyer des requêtes répétées, chacune soumise aux coûts et à la conservation du fournisseur. Aucun texte environnant du champ n’est envoyé. Ce panneau de texte n’envoie jamais d’audio. Les sessions privées, de mot de passe et sans apprentissage bloquent l’IA.",
        "These tools import and export the previous settings-only format. Use Backup and restore for full data transfer. Public presets exclude words, macro text, phrases and clipboard history. API keys are never exported; personal backup setup also excludes AI provider configuration. Voice provider selections and upload consents are never exported. Personal backups are separate and optional. Imports are previewed; nothing is changed until Merge or Replace is confirmed." to
            "Ces outils importent et exportent l’ancien format réservé aux paramètres. Utilisez Sauvegarde et restauration pour transférer toutes les données. Les préréglages publics excluent les mots, textes de macros, phrases et historique du presse-papiers. Les clés API ne sont jamais exportées ; la sauvegarde personnelle exclut aussi la configuration des fournisseurs d’IA. Les choix de fournisseurs vocaux et les consentements d’envoi ne sont jamais exportés. Les sauvegardes personnelles sont distinctes et facultatives. Les importations sont prévisualisées ; rien ne change avant la confirmation de Fusionner ou Remplacer.",
        "Enable %s / %s for voice? After you tap Stop, the recorded audio (up to 5 minutes) will be uploaded to this provider for remote transcription using your saved API key. Provider charges and retention policies apply. This is separate from text AI. Cancel can stop further work but cannot recall bytes already sent. Offline English/French remains available. Continue only if you consent to audio upload, remote processing and provider charges." to
            "Activer %s / %s pour la dictée ? Après Arrêter, l’audio enregistré (jusqu’à 5 minutes) sera envoyé à ce fournisseur pour une transcription distante avec votre clé API enregistrée. Ses frais et politiques de conservation s’appliquent. Ce consentement est distinct de l’IA de texte. Annuler peut arrêter la suite du travail mais ne rappelle pas les octets déjà envoyés. L’anglais/français hors ligne reste disponible. Continuez uniquement si vous consentez à l’envoi audio, au traitement distant et aux frais du fournisseur.",
        "Enable transcript-only %s with %s / %s? After Stop, send the pending voice transcript to this provider using its saved key, with provider charges and retention. Longer transcripts use a larger output allowance and may cost more. No audio or surrounding editor text is sent by refinement. This consent does not enable cloud audio or other text AI. Cancel cannot recall text already transmitted. Continue only if you consent to this transcript upload and charges." to
            "Activer %s pour la transcription uniquement avec %s / %s ? Après Arrêter, envoyez la transcription vocale en attente à ce fournisseur avec sa clé enregistrée, selon ses frais et sa conservation. Les longues transcriptions ont une limite de sortie plus élevée et peuvent coûter davantage. L’amélioration n’envoie ni audio ni texte environnant du champ. Ce consentement n’active pas l’audio en ligne ni d’autres IA de texte. Annuler ne peut pas rappeler le texte déjà transmis. Continuez uniquement si vous consentez à cet envoi de transcription et aux frais.",
        "Send an authenticated model-list request to %s using your saved key? No editor text is sent. Provider access, charges and policies apply. The list may include models incompatible with this app." to
            "Envoyer à %s une requête authentifiée de liste de modèles avec votre clé enregistrée ? Aucun texte du champ n’est envoyé. Les conditions d’accès, frais et politiques du fournisseur s’appliquent. La liste peut contenir des modèles incompatibles avec cette application.",
    )
}
