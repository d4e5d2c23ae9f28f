/*
 * Holds editor text around the cursor, capped at 256 characters before and 128 after.
 */
package com.braberia.speedkeyboard.core.prediction

data class CorrectionContext(val editorGeneration:Long,val profileId:String,val selection:Int,val before:String,val after:String){
    init{require(selection>=0&&before.length<=256&&after.length<=128){"Correction context must be bounded"}}
}
