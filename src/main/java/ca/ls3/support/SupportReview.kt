/*
 * Holds one support review record as immutable values, with addon lists grouped by action and an
 * open flag derived from status.
 */
package ca.ls3.support

data class SupportReview(
    val id: Int,
    val kind: String,
    val status: String,
    val created: String,
    val title: String,
    val typed: List<Pair<String, String>>,
    val facility: String,
    val facilityAddress: String,
    val unit: String,
    val flags: List<String>,
    val add: List<ReviewAddon>,
    val remove: List<ReviewAddon>,
    val monthly: Double?,
    val billedTo: String,
    val change: List<ReviewAddon>,
    val contact: List<Pair<String, String>>,
    val available: List<ReviewAddon>,
    val instruction: String,
    val reviewer: String,
) {
    /**
     * Recomputed on each read; true only for the exact, case-sensitive "ready" or "collecting", so
     * "Ready" gives false.
     */
    val open: Boolean get() = status == "ready" || status == "collecting"
}
