package ca.ls3.support

// Tidy as you type — a quiet editor, not a grammar police. It only touches what
// it's sure about, NEVER anything that would mangle a name: protected tokens
// (links, emails, mentions, channels) and any ALL-CAPS word (acronyms like CRM)
// pass through untouched. It fixes: runs of spaces, space-before-punctuation,
// lowercase contractions, standalone `i`, and capitalising the first letter of a
// sentence. It does NOT insert punctuation or rewrite words.

private val APOSTROPHES = mapOf(
  "dont" to "don't", "cant" to "can't", "wont" to "won't", "isnt" to "isn't",
  "arent" to "aren't", "wasnt" to "wasn't", "werent" to "weren't", "doesnt" to "doesn't",
  "didnt" to "didn't", "hasnt" to "hasn't", "havent" to "haven't", "hadnt" to "hadn't",
  "couldnt" to "couldn't", "shouldnt" to "shouldn't", "wouldnt" to "wouldn't", "mustnt" to "mustn't",
  "im" to "I'm", "ive" to "I've", "youre" to "you're", "youve" to "you've",
  "theyre" to "they're", "theyve" to "they've", "weve" to "we've",
  "thats" to "that's", "whats" to "what's", "theres" to "there's", "heres" to "here's",
  "wheres" to "where's", "whos" to "who's", "hows" to "how's",
  "itll" to "it'll", "youll" to "you'll",
  "i" to "I", "i'm" to "I'm", "i've" to "I've", "i'll" to "I'll", "i'd" to "I'd",
)

// Things that contain "." but AREN'T the end of a sentence.
private val NOT_AN_END =
  setOf("e.g.", "i.e.", "etc.", "vs.", "approx.", "a.m.", "p.m.")

fun tidyMessage(text: String): String {
  // Ignore fenced code entirely.
  if ("```" in text) return text
  // Only tidy the prose BETWEEN inline backticks. Code spans (odd indices after a
  // split on `) are left exactly as the user typed them — `git pull` keeps its case.
  val parts = text.split('`')
  // Even parts are prose and odd parts sit inside a backtick pair. After an unmatched backtick
  // everything counts as code, so "a `b c" leaves "b c" untouched. Only part 0 can open the first
  // sentence.
  return parts.mapIndexed { i, part ->
    if (i % 2 == 1) part else tidyPlain(part, starts = i == 0)
  }.joinToString("`")
}

// Tokens we never touch — anything that looks like an identifier, not plain prose.
// That includes ALL-CAPS words (acronyms like CRM). Only words with at least one
// lowercase letter get their capitalisation fixed.
private fun String.protected(): Boolean =
  "://" in this || startsWith("www.", true) || '@' in this ||
    startsWith('#') || (count { it.isLetter() } > 1 && none { it.isLowerCase() })

// One contiguous stretch of plain (non-code) prose.
private fun tidyPlain(s: String, starts: Boolean): String {
  var t = s
  // Collapse runs of spaces/tabs, but keep newlines (multi-line drafts) intact.
  t = t.replace(Regex("[ \\t]{2,}"), " ")
  // Drop spaces sitting before a , . ! ? that ends a word.
  t = t.replace(Regex(" +([,.!?])(?=\\s|$|[,.!?])")) { it.groupValues[1] }

  val out = StringBuilder()
  // Only the first stretch of the message opens a sentence; text after a code
  // span does not.
  var sentenceStart = starts
  var i = 0
  // Whitespace never changes sentenceStart, so a newline neither ends nor opens a sentence.
  while (i < t.length) {
    // Whitespace passes through untouched.
    if (t[i].isWhitespace()) { out.append(t[i]); i++; continue }
    // Grab the next word.
    var j = i
    // A word is a maximal run of non-whitespace, so attached punctuation travels with it.
    while (j < t.length && !t[j].isWhitespace()) j++
    var word = t.substring(i, j)

    if (!word.protected()) {
      // Split leading/trailing punctuation so we only fix the letters inside.
      val lead = word.takeWhile { !it.isLetterOrDigit() && it != '\'' }
      // Trail is taken from what's left after lead, so an all-punctuation word like ":)" goes
      // wholly into lead with an empty core. Measured on the full word, the two would overlap and
      // the substring below would throw.
      val trail = word.drop(lead.length).takeLastWhile { !it.isLetterOrDigit() && it != '\'' }
      var core = word.substring(lead.length, word.length - trail.length)

      // Mechanical fixes on a fully-lowercase word: contractions, standalone `i`.
      if (core.isNotEmpty() && core == core.lowercase()) {
        // The lowercase guard leaves "Dont" or "IM" alone. The map also turns a lone "i" into "I".
        APOSTROPHES[core]?.let { core = it }
      }
      // First letter of a sentence is capital (newlines don't end a sentence).
      if (sentenceStart && core.isNotEmpty() && core[0].isLowerCase())
        core = core[0].uppercaseChar() + core.substring(1)

      word = lead + core + trail
    }
    out.append(word)

    // Did this word end a sentence? Next word should be capital. Peel off closing
    // quotes/brackets so `done.)` still counts as sentence-final.
    val end = word.trimEnd('"', '\'', ')', '”', '’')
    // Two or more trailing dots are an ellipsis, so "wait... ok" keeps "ok". The lowercase compare
    // lets an already capitalised "E.g." still match.
    sentenceStart = (end.endsWith('.') || end.endsWith('!') || end.endsWith('?')) &&
      !end.endsWith("..") && end.lowercase() !in NOT_AN_END
    i = j
  }
  return out.toString()
}

// Self-check of the tidy and label helpers: prints each failure and returns how
// many checks failed.
fun tidyCheck(): Int {
  val cases = listOf(
    "hi there. how are you?" to "Hi there. How are you?",
    "i dont know, im not sure" to "I don't know, I'm not sure",
    "that  works .  thanks !" to "That works. Thanks!",
    "see https://isp.example/plans for prices" to "See https://isp.example/plans for prices",
    "@Dana can you call them" to "@Dana can you call them",
    "email sales@isp.example. thanks" to "Email sales@isp.example. Thanks",
    "the CRM is down. ok" to "The CRM is down. Ok",
    "run `git pull` now" to "Run `git pull` now",
    "```\nlet x = 1\n```" to "```\nlet x = 1\n```",
    "wait... ok" to "Wait... ok",
    "e.g. this one" to "E.g. this one",
    "line one\nline two. yes" to "Line one\nline two. Yes",
    "i'll check. thx" to "I'll check. Thx",
    "Already Fine." to "Already Fine.",
    "ok :)" to "Ok :)",
    "" to "",
  )
  var failed = 0
  for ((input, want) in cases) {
    val got = tidyMessage(input)
    if (got != want) {
      failed++
      println("tidy FAIL: \"$input\" -> \"$got\" (want \"$want\")")
    }
  }
  // This tally covers only the tidy cases. Failed keeps growing through the later checks, and the
  // total is returned.
  println("tidy: ${cases.size - failed}/${cases.size} ok")

  // Twelve names list the first ten and fold the other two into "and 2 more".
  val reacted = listOf(
    listOf("You") to "You",
    listOf("You", "Jordan") to "You and Jordan",
    listOf("You", "Jordan", "Casey") to "You, Jordan and Casey",
    List(12) { "P$it" } to List(10) { "P$it" }.joinToString(", ") + " and 2 more",
  )

  for ((link, want) in listOf(
    "https://meet.example.ca/?m=9507178059&p=123456" to true,
    "https://evil.example/?m=9507178059&p=123456&x=1" to false,
    "http://meet.example.ca/?m=1234&p=1234" to false,
    "https://meet.example.ca/login?m=1234&p=1234" to false,
  )) {
    if (CALL_LINK.matches(link) != want) {
      failed++
      println("call link FAIL: $link")
    }
  }

  // Pin the clock formatters so the stamp labels are predictable, then restore them.
  val (short0, clock0) = Platform.shortTime to Platform.clockTime
  // clockTime stays pinned for every case and only shortTime varies.
  Platform.clockTime = { "9:06 AM" }
  for ((short, want) in listOf(
    "9:06 AM" to "Today - 9:06 AM",
    "Yesterday" to "Yesterday 9:06 AM",
    "Oct 28" to "Oct 28, 9:06 AM",
  )) {
    Platform.shortTime = { short }
    val got = messageTime(0L)
    if (got != want) {
      failed++
      println("stamp FAIL: $short -> \"$got\" (want \"$want\")")
    }
  }
  Platform.shortTime = short0
  Platform.clockTime = clock0

  for ((day, want) in listOf(
    "2026-11-16" to "Today",
    "2026-11-15" to "Yesterday",
    "2026-11-03" to "Tue Nov 3",
    "2025-12-31" to "Wed Dec 31, 2025",
  )) {
    // Today is passed in explicitly, so the expected labels hold whatever the real date is.
    val got = dayBarLabel(day, "2026-11-16")
    if (got != want) {
      failed++
      println("day bar FAIL: $day -> \"$got\" (want \"$want\")")
    }
  }

  for ((names, want) in reacted) {
    val got = reactedBy(names)
    if (got != want) {
      failed++
      println("reacted FAIL: $names -> \"$got\" (want \"$want\")")
    }
  }
  return failed
}

// The stamp under a message: "Today - 9:06 AM", "Yesterday 9:06 AM" or "Oct 28, 9:06 AM".
// The short form is the clock itself for a time today.
fun messageTime(ms: Long): String {
  val short = Platform.shortTime(ms)
  val clock = Platform.clockTime(ms)
  return when (short) {
    clock -> "Today - $clock"
    "Yesterday" -> "Yesterday $clock"
    else -> "$short, $clock"
  }
}

// The bar over a day's messages, for two yyyy-MM-dd dates: the year shows only when it differs.
fun dayBarLabel(day: String, today: String): String {
  val d = java.time.LocalDate.parse(day)
  val t = java.time.LocalDate.parse(today)
  return when {
    d == t -> "Today"
    d == t.minusDays(1) -> "Yesterday"
    else -> d.format(java.time.format.DateTimeFormatter.ofPattern(
      if (d.year == t.year) "EEE MMM d" else "EEE MMM d, yyyy", java.util.Locale.ENGLISH))
  }
}

// Who reacted, in order: "You, Jordan and Casey"; past ten names the rest are counted.
fun reactedBy(names: List<String>): String {
  val shown = names.take(10)
  val more = names.size - shown.size
  if (more > 0) return shown.joinToString(", ") + " and $more more"
  return if (shown.size <= 1) shown.joinToString() else shown.dropLast(1).joinToString(", ") + " and " + shown.last()
}

// Up to two initials for an avatar: "Casey Rowe" gives "CR", "dana" gives "D".
fun initials(name: String): String =
  name.split(' ', '-', '.').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
