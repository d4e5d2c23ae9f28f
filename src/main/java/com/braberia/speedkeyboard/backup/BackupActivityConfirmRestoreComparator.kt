/*
 * Orders backup categories by their enum declaration order, so sorted lists follow the Category
 * ordinals.
 */
package com.braberia.speedkeyboard.backup

private class BackupActivityConfirmRestoreComparator : Comparator<BackupRepository.Category> {
    override fun compare(a: BackupRepository.Category, b: BackupRepository.Category): Int {
        return compareValues(a.ordinal, b.ordinal)
    }}
