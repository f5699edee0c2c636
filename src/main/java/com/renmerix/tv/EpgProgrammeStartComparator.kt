/*
 * Orders EpgProgramme values by their start value, earliest first, through compareValues.
 */
package com.renmerix.tv

import com.renmerix.tv.model.EpgProgramme

private class EpgProgrammeStartComparator : Comparator<EpgProgramme> {
    override fun compare(o1: EpgProgramme, o2: EpgProgramme): Int {
        return compareValues(o1.start, o2.start)
    }
}
