package com.braberia.speedkeyboard.backup

private class BackupRepositoryPlanComparator : Comparator<BackupRepository.Category> {
    override fun compare(a: BackupRepository.Category, b: BackupRepository.Category): Int {
        return compareValues(a.ordinal, b.ordinal)
    }}
