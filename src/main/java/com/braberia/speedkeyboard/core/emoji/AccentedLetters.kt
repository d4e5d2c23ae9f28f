/*
 * A fixed table of accented Latin letters grouped under their unaccented base letter, with
 * lowercase forms before uppercase in each group. The picker's Accents tab reads the groups in
 * list order.
 */
package com.braberia.speedkeyboard.core.emoji

/** Latin letters with diacritics, one group per base letter, for the symbol picker's Accents tab. */
object AccentedLetters {
    /**
     * letters holds all variants for the base in one string, in display order.
     */
    class Group(val base: String, val letters: String)

    val groups = listOf(
        Group("a", "àáâãäåāăąǎæÀÁÂÃÄÅĀĂĄǍÆ"),
        Group("c", "çćĉċčÇĆĈĊČ"),
        Group("d", "ďđðĎĐÐ"),
        Group("e", "èéêëēĕėęěÈÉÊËĒĔĖĘĚ"),
        Group("g", "ĝğġģĜĞĠĢ"),
        Group("h", "ĥħĤĦ"),
        Group("i", "ìíîïĩīĭįıÌÍÎÏĨĪĬĮİ"),
        Group("j", "ĵĴ"),
        Group("k", "ķĶ"),
        Group("l", "ĺļľŀłĹĻĽĿŁ"),
        Group("n", "ñńņňÑŃŅŇ"),
        Group("o", "òóôõöøōŏőœÒÓÔÕÖØŌŎŐŒ"),
        Group("r", "ŕŗřŔŖŘ"),
        Group("s", "śŝşšßŚŜŞŠ"),
        Group("t", "ţťŧþŢŤŦÞ"),
        Group("u", "ùúûüũūŭůűųÙÚÛÜŨŪŬŮŰŲ"),
        Group("w", "ŵŴ"),
        Group("y", "ýÿŷÝŸŶ"),
        Group("z", "źżžŹŻŽ")
    )
}
