package com.braberia.speedkeyboard.backup

private class BackupRepositoryRestoreComparator : Comparator<BackupRepository.Category> {
    override fun compare(a: BackupRepository.Category, b: BackupRepository.Category): Int {
        return compareValues(a.ordinal, b.ordinal)
    }}
