/*
 * Selects a file listing: either a named quick view or a folder within a company.
 */
package ca.ls3.support

sealed class FilesView {
    data class Quick(val view: String) : FilesView()
    data class In(val company: Int, val folder: String = "") : FilesView()
}
