/*
 * get throws unless exactly one pack has the id, and packs is empty.
 */
package com.braberia.speedkeyboard.core.packs

object ConversionPackCatalog {
    val packs: List<ConversionPack> = emptyList()

    fun get(id: String): ConversionPack = packs.single { it.id == id }
}
