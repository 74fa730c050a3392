/*
 * Turns a Markdown string into a list of MdBlock values and then into Compose text. parseMarkdown
 * reads the lines once and emits blocks in reading order. While it reads, it holds an open
 * paragraph, quote or fence and a count of pending blank lines. MarkdownText remembers that list
 * per text and draws each block. Every block with text goes through MarkdownLine to
 * inlineMarkdown, which scans characters and turns links, mentions, code spans and emphasis marks
 * into spans. plainText reuses both parsers and keeps only the characters that would be drawn.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One to three hashes and then whitespace; the hash count becomes the level. Leading spaces or a
 * fourth hash stop the match, so "#### x" falls through to a paragraph.
 */
private val HEADING = Regex("^(#{1,3})\\s+(.+)$")
/**
 * Leading whitespace is captured in group 1 so its length can set the indent level.
 */
private val BULLET = Regex("^(\\s*)[-*•]\\s+(.+)$")
/**
 * Group 2 is the number (at most three digits) and group 3 the "." or ")" after it; together they
 * form the mark, e.g. "12)".
 */
private val NUMBERED = Regex("^(\\s*)(\\d{1,3})([.)])\\s+(.+)$")
/**
 * Three or more of one mark, optionally spaced, such as "---" or "* * *"; the backreference keeps
 * "-*-" from matching.
 */
private val RULE = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")

/**
 * Splits [text] into Markdown blocks: headings, paragraphs, bullet and numbered lists, quotes,
 * fenced code, rules and gaps for blank lines.
 */
fun parseMarkdown(text: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    val para = StringBuilder()   // lines of one paragraph
    val quote = StringBuilder()  // consecutive > lines
    // Non-null only while inside a fenced block; it collects that block's lines.
    var code: StringBuilder? = null
    // Blank lines seen since the last text. They become a Gap block, or extra newlines when a
    // paragraph continues.
    var blank = 0

    // Emits the paragraph before the quote. The two are never open together, because opening
    // either one flushes the other.
    fun flush() {
        if (para.isNotEmpty()) {
            out += MdBlock.Para(para.toString())
            para.clear()
        }
        if (quote.isNotEmpty()) {
            out += MdBlock.Quote(quote.toString())
            quote.clear()
        }
    }

    /** Closes the open paragraph and quote, then records the held-back blank lines as a gap. */
    fun spaceBefore() {
        flush()
        // Leading blank lines give no gap because out is still empty. Trailing ones never get
        // here, since the final flush adds no gap.
        if (blank > 0 && out.isNotEmpty()) out += MdBlock.Gap(blank)
        blank = 0
    }

    for (raw in text.split('\n')) {
        // Splitting on \n and dropping a trailing \r accepts both LF and CRLF input.
        val line = raw.removeSuffix("\r")

        // Inside a fence every line is kept verbatim. Headings, quotes and blank lines there are
        // not parsed and leave the blank count alone.
        val c = code
        if (c != null) {
            if (line.trimStart().startsWith("```")) {
                // trimEnd removes the newline after the last line and also any blank lines at the
                // end of the block.
                out += MdBlock.Code(c.toString().trimEnd('\n'))
                code = null
                // Anything written after the fence belongs outside it.
                val lift = line.trimStart().removePrefix("```")
                // For example, "``` done" closes the block and starts a paragraph with "done".
                if (lift.isNotBlank()) para.append(lift.trimStart())
            } else {
                c.append(line).append('\n')
            }
            continue
        }

        if (line.trimStart().startsWith("```")) {
            // The open paragraph or quote ends first, and blank lines before the fence become a
            // gap.
            spaceBefore()
            // A fence that closes on the same line makes a one-line code block.
            val rest = line.trimStart().removePrefix("```")
            val close = rest.indexOf("```")
            // For example, "```x = 1``` ok" gives Code("x = 1") and then a paragraph starting with
            // "ok".
            if (close >= 0) {
                out += MdBlock.Code(rest.substring(0, close))
                val outside = rest.substring(close + 3)
                if (outside.isNotBlank()) para.append(outside.trimStart())
            } else {
                // Text after an opening fence that doesn't close on the same line is dropped, so
                // "```kotlin" opens a block without keeping "kotlin".
                code = StringBuilder()
            }
            continue
        }

        // A quote line; consecutive ones gather into one quote.
        val lifted = line.trimStart()
        if (lifted.startsWith(">")) {
            // Only a quote's first line ends the paragraph and places a gap; later lines just
            // extend the quote.
            if (quote.isEmpty()) spaceBefore()
            // The > lines are joined with newlines.
            if (quote.isNotEmpty()) quote.append('\n')
            // One space after the > is removed but a second > stays, so ">> b" becomes the text ">
            // b".
            quote.append(lifted.removePrefix(">").removePrefix(" "))
            continue
        }

        // All three regexes run on the untrimmed line; the when below decides which one wins.
        val h = HEADING.find(line)
        val b = BULLET.find(line)
        val n = NUMBERED.find(line)
        when {
            h != null -> {
                spaceBefore()
                out += MdBlock.Heading(h.groupValues[1].length, h.groupValues[2].trim())
            }
            // The rule test comes before the bullet test because "- - -" also matches BULLET, with
            // text "- -".
            line.matches(RULE) -> {
                spaceBefore()
                out += MdBlock.Rule
            }
            b != null -> {
                spaceBefore()
                // The indent is the leading whitespace length halved and rounded down. Two or
                // three spaces give level 1 and four give 2; a tab counts as one character.
                out += MdBlock.Bullet(b.groupValues[2], b.groupValues[1].length / 2, "•")
            }
            n != null -> {
                spaceBefore()
                out += MdBlock.Bullet(
                    n.groupValues[4],
                    n.groupValues[1].length / 2,
                    n.groupValues[2] + n.groupValues[3],
                )
            }
            line.isBlank() -> {
                // A blank line ends a quote at once, without a gap. The count still grows, so the
                // next block gets the gap.
                if (quote.isNotEmpty()) {
                    out += MdBlock.Quote(quote.toString())
                    quote.clear()
                }
                // An open paragraph is not closed here; its blank lines are added to it when the
                // next text line arrives.
                blank++
            }
            else -> {
                // A text line right after quote lines ends the quote. blank is zero here, because
                // a blank line would already have closed the quote.
                if (quote.isNotEmpty()) spaceBefore()
                // Lines of one paragraph keep their newlines; blank lines inside it add more.
                if (para.isNotEmpty()) {
                    // For example, "a", a blank line, then "b" gives Para("a\n\nb"): one newline
                    // for the break plus one for each blank line.
                    para.append("\n".repeat(1 + blank))
                } else if (blank > 0 && out.isNotEmpty()) {
                    // A paragraph that opens after blank lines has not been separated yet.
                    out += MdBlock.Gap(blank)
                }
                blank = 0
                para.append(line)
            }
        }
    }
    // An unclosed fence holds the rest of what was written.
    code?.let { out += MdBlock.Code(it.toString().trimEnd('\n')) }
    // Emits any paragraph or quote still open, including text lifted from after a closing fence.
    flush()
    return out
}

/** The text with the Markdown taken off, blocks joined by spaces. */
fun plainText(text: String): String =
    parseMarkdown(text).mapNotNull {
        // Gaps and rules carry no text and are dropped by mapNotNull. The other blocks still go
        // through inlineMarkdown so marks such as ** vanish; with no names, an @ stays plain.
        when (it) {
            is MdBlock.Heading -> it.text
            is MdBlock.Bullet -> it.text
            is MdBlock.Quote -> it.text
            is MdBlock.Code -> it.text
            is MdBlock.Para -> it.text
            else -> null
        }?.let { s ->
            inlineMarkdown(s, emptyList(), Color.Unspecified, Color.Unspecified).text
                .replace('\n', ' ')
        }
    }.joinToString(" ")

/**
 * Inline Markdown as styled text: links, mentions of [names], code spans, bold, strike and italic.
 */
fun inlineMarkdown(
    text: String,
    names: List<String>,
    color: Color,
    codeBg: Color,
): AnnotatedString {
    // Distinct names, longest first, so when one name is a prefix of another, such as "Ann" and
    // "Anna", the longer one is tried first.
    val sorted = names.distinct().sortedByDescending { it.length }
    // Plain characters wait here until a style change, link, mention or code span. Then flush
    // writes them under the flags in effect.
    val b = StringBuilder()
    var bold = false
    // Holds the mark that opened the italic run, '*' or '_', or null; only the same mark closes
    // it.
    var italic: Char? = null
    var strike = false

    return buildAnnotatedString {
        fun flush() {
            if (b.isEmpty()) return
            // One SpanStyle combines all active flags, so "**~~x~~**" draws x both bold and
            // struck.
            if (bold || italic != null || strike) {
                pushStyle(
                    SpanStyle(
                        fontWeight = if (bold) Wt.bold else null,
                        fontStyle = if (italic != null) FontStyle.Italic else null,
                        textDecoration = if (strike) TextDecoration.LineThrough else null,
                    ),
                )
                append(b.toString())
                pop()
            } else {
                append(b.toString())
            }
            b.clear()
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]

            // A link becomes a link span with the address as its text.
            val url = linkAt(text, i)
            // The returned string is appended as the link text and skipped by its length, so it is
            // taken to be the text that starts at i.
            if (url != null) {
                flush()
                // A bare www. address gets https; otherwise the scheme is lowercased.
                val href = if (url.startsWith("www.", true)) "https://$url" else url.substringBefore(':').lowercase() + ':' + url.substringAfter(':')
                val link = LinkAnnotation.Url(
                    href,
                    TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline)),
                )
                // The text is what was written.
                withLink(link) {
                    append(url)
                }
                i += url.length
                continue
            }

            // A mention of a known name, longest names first, in bold.
            val hit = if (url == null && c == '@') sorted.firstOrNull { mentionAt(text, i, it) } else null
            if (hit != null) {
                flush()
                pushStyle(SpanStyle(color = color, fontWeight = Wt.bold))
                append("@$hit")
                pop()
                // The @ is skipped along with the name. The name is written as it appears in
                // names.
                i += hit.length + 1
                continue
            }

            // Inline code: verbatim, no styling inside it, on the code background.
            if (c == '`') {
                // Counts the whole run of backticks, so a span opened by two ticks closes only at
                // the next two. This lets a single tick appear inside: "``a`b``" shows a`b.
                var n = 0
                while (i + n < text.length && text[i + n] == '`') n++
                val ticks = "`".repeat(n)
                val end = text.indexOf(ticks, i + n)
                // end must lie past the opening run, so an empty span is never made.
                if (end > i + n) {
                    flush()
                    // Only the code style applies here, so bold or italic in effect outside don't
                    // reach the span.
                    pushStyle(SpanStyle(background = codeBg, fontFamily = FontFamily.Monospace))
                    append(text.substring(i + n, end))
                    pop()
                    i = end + n
                    continue
                }
                // An unclosed backtick is the character itself.
                b.append(ticks)
                i += n
                continue
            }

            // An opening mark may not follow a letter or digit, so the underscores in
            // snake_case_name stay literal.
            val prevWord = i > 0 && text[i - 1].isLetterOrDigit()

            // Emphasis runs come longest first: `**` and `~~` before a single mark.
            if (text.startsWith("**", i) && (if (bold) text.endsWord(i, "**") else (!prevWord && i + 2 < text.length &&
                    !text[i + 2].isWhitespace() && text.closes("**", i + 2)))) {
                // An opener needs a non-space after it and a later closer that ends a word.
                // "**a**b" stays as written, because its only candidate closer is followed by b.
                flush(); bold = !bold; i += 2; continue
            }
            if (text.startsWith("~~", i) && (if (strike) text.endsWord(i, "~~") else (!prevWord && i + 2 < text.length &&
                    !text[i + 2].isWhitespace() && text.closes("~~", i + 2)))) {
                // Strike follows the same rules as bold, using ~~.
                flush(); strike = !strike; i += 2; continue
            }
            // A single * or _ opens only when the same mark isn't on either side of it. A "**"
            // that failed as bold, as in "** x", stays literal instead of opening italics with its
            // second star.
            if ((c == '*' || c == '_') &&
                if (italic != null) c == italic && text.endsWord(i, "$c")
                else !prevWord && (i <= 0 || text[i - 1] != c) &&
                    i + 1 < text.length && !text[i + 1].isWhitespace() &&
                    text[i + 1] != c && text.closes("$c", i + 1)
            ) {
                // Toggles italic, recording or clearing the mark that opened it.
                flush(); italic = if (italic == null) c else null; i++; continue
            }

            b.append(c)
            i++
        }
        // Writes the last buffered text; a run still open at the end styles it too.
        flush()
    }
}

/** A closing mark: after a non-space and not followed by a letter or digit. */
private fun String.endsWord(i: Int, mark: String) =
    i > 0 && !this[i - 1].isWhitespace() &&
        (i + mark.length >= length || !this[i + mark.length].isLetterOrDigit())

/** Whether a closing [mark] follows after [from]. */
private fun String.closes(mark: String, from: Int): Boolean {
    // from is the first character after the opener, and j > from rejects a closer right there, so
    // "****" never makes an empty bold run. In "**a**" the closer at 3 follows a and sits at the
    // end, so it counts.
    var j = indexOf(mark, from)
    while (j >= 0) {
        if (j > from && endsWord(j, mark)) return true
        // Searching continues past candidates that fail endsWord. In "*a *b*" the * after the
        // space is skipped and the final one closes.
        j = indexOf(mark, j + 1)
    }
    return false
}

/** One block of inline Markdown as text. */
@Composable
private fun MarkdownLine(
    fontSize: Int,
    ink: Color,
    names: List<String>,
    link: Color,
    codeBg: Color,
    s: String,
    size: Int = fontSize,
    weight: FontWeight? = null,
    c: Color = ink,
    m: Modifier = Modifier,
) {
    // The styled text is remembered per string, names, both colors and Wt.dark, so inline parsing
    // reruns only when one of these changes. The line height is size + 7 sp.
    Text(
        remember(s, names, link, codeBg, Wt.dark) { inlineMarkdown(s, names, link, codeBg) },
        m,
        color = c,
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = (size + 7).sp,
    )
}

/** Renders [text] as Markdown blocks in a column. */
@Composable
fun MarkdownText(
    text: String,
    names: List<String>,
    ink: Color,
    link: Color,
    p: Palette,
    fontSize: Int = 15,
    headInk: Color = p.ink,
    codeBg: Color = p.well,
    quoteInk: Color = p.muted,
    markInk: Color = p.faint,
) {
    // Parsed once per text.
    val blocks = remember(text) { parseMarkdown(text) }
    // This line height is shared by bullet marks, code blocks and gaps, and matches MarkdownLine's
    // line height at body size: 22 sp for the default 15. The blocks above are keyed only on text.
    val lh = (fontSize + 7).sp
    // Full-width code blocks and rules stretch to the widest child's max intrinsic width rather
    // than the parent's, and blocks sit 2 dp apart.
    Column(
        // Sized to the content's intrinsic width.
        Modifier.width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        blocks.forEachIndexed { n, block ->
            when (block) {
                is MdBlock.Heading -> {
                    // At fontSize 15, a level 1 heading is 18 sp, level 2 is 16 sp and level 3
                    // stays at 15 sp.
                    val size = when (block.level) { 1 -> fontSize + 3; 2 -> fontSize + 1; else -> fontSize }
                    MarkdownLine(fontSize, ink, names, link, codeBg, block.text, size = size,
                        weight = Wt.bold, c = headInk,
                        // No top padding on the first block.
                        m = Modifier.padding(top = if (n == 0) 0.dp else 4.dp))
                }
                is MdBlock.Para -> MarkdownLine(fontSize, ink, names, link, codeBg, block.text)
                is MdBlock.Bullet -> Row(
                    Modifier.padding(start = (block.indent * 18).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The mark is not selectable.
                    DisableSelection {
                        // Each indent level shifts the row 18 dp. The 16 dp minimum lines up text
                        // after short marks such as • and 1., while longer marks widen the slot.
                        Text(block.mark, Modifier.widthIn(min = 16.dp), color = markInk,
                            fontSize = fontSize.sp, lineHeight = lh)
                    }
                    Spacer(Modifier.width(4.dp))
                    MarkdownLine(fontSize, ink, names, link, codeBg, block.text)
                }
                is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                    // The row's min intrinsic height comes from the text, which lets fillMaxHeight
                    // make this 3 dp bar exactly as tall as the quote.
                    Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(markInk))
                    Spacer(Modifier.width(8.dp))
                    MarkdownLine(fontSize, ink, names, link, codeBg, block.text, c = quoteInk)
                }
                is MdBlock.Code -> Text(
                    block.text,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(codeBg)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = ink, fontSize = (fontSize - 1).sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = lh,
                )
                is MdBlock.Gap -> {
                    // Height is lines times the line height, minus the 2 dp spacing the Gap's own
                    // slot adds, and at least 2 dp. At font scale 1 with lh 22 sp and one blank
                    // line, this is 20 dp.
                    val density = LocalDensity.current
                    Box(Modifier.height(
                        with(density) { ((lh * block.lines).toDp() - 2.dp).coerceAtLeast(2.dp) },
                    ))
                }
                // Padding comes before height, so the rule takes 9 dp of space with a 1 dp line
                // drawn in the middle.
                MdBlock.Rule -> Box(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(markInk),
                )
            }
        }
    }
}

// Letters a link may not end on: closing punctuation that belongs to the sentence around it.
private const val LINK_TAIL = ".,;:!?'\")]}>"

/**
 * The link that starts at [i] (http://, https:// or www., any case), up to the next space and
 * without trailing punctuation; null when none starts there or it sits inside a word.
 */
fun linkAt(text: String, i: Int): String? {
    if (i > 0 && (text[i - 1].isLetterOrDigit() || text[i - 1] == '@' || text[i - 1] == '/')) return null
    val head = listOf("https://", "http://", "www.").firstOrNull { text.startsWith(it, i, ignoreCase = true) }
        ?: return null
    var end = i
    while (end < text.length && !text[end].isWhitespace()) end++
    while (end > i + head.length && text[end - 1] in LINK_TAIL) end--
    return if (end > i + head.length) text.substring(i, end) else null
}

/** Whether "@[name]" starts at [i] as a whole word. */
fun mentionAt(text: String, i: Int, name: String): Boolean {
    if (name.isEmpty() || !text.startsWith("@$name", i)) return false
    val after = i + 1 + name.length
    return (i == 0 || !text[i - 1].isLetterOrDigit()) && (after >= text.length || !text[after].isLetterOrDigit())
}
