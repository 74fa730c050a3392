/*
 * Orders companies by name, ignoring case.
 */
package ca.ls3.support

import kotlin.comparisons.compareValues

/** Sort companies by name, case-insensitively. */
class CompanyNameComparator : Comparator<Company> {

    /**
     * Lowercasing first makes "acme" and "ACME" tie at 0.
     */
    override fun compare(a: Company, b: Company): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
