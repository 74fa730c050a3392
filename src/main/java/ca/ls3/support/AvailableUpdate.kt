/*
 * Pairs release info with a URL; version is read from that info.
 */
package ca.ls3.support

data class AvailableUpdate(val info: ReleaseInfo, val url: String) {
    val version get() = info.version
}
