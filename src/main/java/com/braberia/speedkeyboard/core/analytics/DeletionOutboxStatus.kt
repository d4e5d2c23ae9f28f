/*
 * Counts of deletions still pending and of those that failed.
 */
package com.braberia.speedkeyboard.core.analytics

data class DeletionOutboxStatus(val pending: Int, val failed: Int)
