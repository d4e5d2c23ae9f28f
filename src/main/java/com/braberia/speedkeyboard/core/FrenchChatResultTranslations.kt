/*
 * Maps the exact English labels for chat reply actions and the details toggle to French, returning
 * null from get for any other text.
 */
package com.braberia.speedkeyboard.core

internal object FrenchChatResultTranslations {
    /**
     * Only exact matches translate: "Edit latest" gives "Modifier la dernière", while "Edit
     * Latest" finds no entry.
     */
    val values: Map<String, String> = mapOf(
        "Latest reply actions" to "Actions de la dernière réponse",
        "Editing reply actions" to "Actions de modification de la réponse",
        "Expand prompt" to "Agrandir le message",
        "Collapse prompt" to "Réduire le message",
        "Provider, privacy and history details" to
            "Détails du fournisseur, de la confidentialité et de l’historique",
        "Edit latest" to "Modifier la dernière",
        "Copy latest" to "Copier la dernière",
        "Insert latest" to "Insérer la dernière",
        "Replace latest" to "Remplacer par la dernière",
    )
}
