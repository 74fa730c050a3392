package ca.ls3.support

/** One block of a Markdown message, as [parseMarkdown] reads it. */
sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Para(val text: String) : MdBlock()
    /** A bullet or numbered item: [indent] is its level, [mark] the bullet or "1." it shows. */
    data class Bullet(val text: String, val indent: Int, val mark: String) : MdBlock()
    data class Quote(val text: String) : MdBlock()
    data class Code(val text: String) : MdBlock()
    /** Blank lines between blocks. */
    data class Gap(val lines: Int) : MdBlock()
    object Rule : MdBlock()
}
