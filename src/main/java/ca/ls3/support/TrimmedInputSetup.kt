/*
 * Runs setup on the input with surrounding whitespace trimmed, returning its result.
 */
package ca.ls3.support

internal class TrimmedInputSetup(
    private val setup: suspend (String) -> String?,
    private val input: String,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? = setup(input.trim())
}
