/*
 * Filters action ids for a local AI menu against a fixed set and builds the menu groups. Setting
 * writePaste admits id 9 in both places and puts it first in the "Write and insert" group.
 */
package com.braberia.speedkeyboard.core

object LocalAiMenuModel {
    private val safeIds = setOf(2, 10, 11, 13, 16, 18, 19, 20, 31, 32, 33, 34, 35, 36, 37)

    fun available(canonicalId: Int, writePaste: Boolean = false): Boolean =
        canonicalId in safeIds || (writePaste && canonicalId == 9)

    fun groups(writePaste: Boolean = false): List<ActionMenuModel.Group> =
        ActionMenuModel.all(ActionMenuModel.labels().size, true).map { group ->
            if (writePaste && group.title == "Write and insert") {
                group.copy(ids = listOf(9) + group.ids)
            } else {
                group
            }
        }
}
