/*
 * Records a word, its replacement and the delimiter that triggered it.
 */
package com.braberia.speedkeyboard.core.prediction

data class CorrectionPlan(val original:String,val replacement:String,val delimiter:String)
