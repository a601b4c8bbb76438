/*
 * Orders archive programs by ascending startTimestamp; programs starting at the same time compare
 * equal.
 */
package com.zaldetra.iptv.windows.ui.tvarchive

import kotlin.comparisons.compareValues

class ArchiveProgramStartComparator : Comparator<ArchiveProgram> {
    override fun compare(
        a: ArchiveProgram,
        b: ArchiveProgram,
    ): Int = compareValues(a.startTimestamp, b.startTimestamp)
}
