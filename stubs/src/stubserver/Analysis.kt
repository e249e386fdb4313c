// Stand-in for the maker's AI analysis (not rebuilt; a stand-in): titles, summaries, chapters,
// speakers, mind maps, re-analysis and chat answers are computed from a transcript's own text by
// plain rules (first sentences, speaker prefixes, words a question shares with the text).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class Segment(val speaker: String, val speakerNo: Int, val text: String, val startMs: Long, val endMs: Long)

class Chapter(val id: Int, val headline: String, val summary: String, val startMs: Long, val endMs: Long, val segments: List<Segment>)

class Sentence(val segment: Segment, val text: String)

/**
 * One line per segment, optionally prefixed "speaker：" or "Name:". A line without a prefix keeps the
 * previous line's speaker. Each line lasts [lineMillis] from the start of the recording.
 */
class Transcript(raw: String, lineMillis: Long = 5000) {
    val segments: List<Segment>
    val speakers: List<String>

    init {
        val names = ArrayList<String>()
        val segs = ArrayList<Segment>()
        var current: String? = null
        raw.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val m = SPEAKER.matchEntire(line)
            val text = if (m != null) { current = m.groupValues[1].trim(); m.groupValues[2].trim() } else line
            if (text.isEmpty()) return@forEach
            val name = current ?: "发言人1".also { current = it }
            if (name !in names) names += name
            val i = segs.size
            segs += Segment(name, names.indexOf(name) + 1, text, i * lineMillis, (i + 1) * lineMillis)
        }
        segments = segs
        speakers = names
    }

    val durationMs: Long get() = segments.lastOrNull()?.endMs ?: 0L

    val sentences: List<Sentence> by lazy {
        segments.flatMap { seg -> splitSentences(seg.text).map { Sentence(seg, it) } }
    }

    val plainText: String get() = segments.joinToString("\n") { "${it.speaker}：${it.text}" }

    val title: String get() = cut(stripEnd(sentences.firstOrNull()?.text ?: "录音"), 24)

    /** The first sentences, up to about 160 characters. */
    val summary: String
        get() {
            val picked = ArrayList<String>()
            var len = 0
            for (s in sentences) {
                if (picked.size >= 3 || (picked.isNotEmpty() && len + s.text.length > 160)) break
                picked += s.text; len += s.text.length
            }
            return cut(join(picked), 160)
        }

    /** Consecutive segments in groups of about equal size, at most 6 chapters. */
    val chapters: List<Chapter> by lazy {
        if (segments.isEmpty()) return@lazy emptyList()
        val count = ((segments.size + 3) / 4).coerceIn(1, 6)
        val size = (segments.size + count - 1) / count
        segments.chunked(size).mapIndexed { i, group ->
            val ss = group.flatMap { splitSentences(it.text) }
            Chapter(
                id = i + 1,
                headline = cut(stripEnd(ss.first()), 20),
                summary = cut(join(ss.drop(1).take(2).ifEmpty { ss.take(1) }), 120),
                startMs = group.first().startMs,
                endMs = group.last().endMs,
                segments = group,
            )
        }
    }

    fun chaptersJson(): String = JsonObject().apply {
        add("AutoChapters", JsonArray().apply {
            chapters.forEach { c ->
                add(JsonObject().apply {
                    addProperty("Id", c.id); addProperty("Headline", c.headline); addProperty("Summary", c.summary)
                    addProperty("Start", c.startMs); addProperty("End", c.endMs)
                })
            }
        })
    }.toString()

    /** Mind map in the renderer's Chinese shape: title → chapters → their sentences, plus speakers. */
    fun mindMapJson(): String {
        fun node(text: String, children: List<JsonObject> = emptyList()) = JsonObject().apply {
            addProperty("节点", text)
            if (children.isNotEmpty()) add("子节点", JsonArray().apply { children.forEach { add(it) } })
        }
        val branches = chapters.map { c ->
            node(c.headline, c.segments.flatMap { splitSentences(it.text) }.drop(1).take(3).map { node(cut(stripEnd(it), 30)) })
        } + node("发言人", speakers.map { sp -> node("$sp（${segments.count { it.speaker == sp }} 段）") })
        return JsonObject().apply { add("思维导图", node(title, branches)) }.toString()
    }

    /** Sentences sharing the most words with [query], in time order, with the shared words. */
    fun related(query: String, max: Int = 3): Pair<List<Sentence>, Set<String>> {
        val q = tokens(query)
        val scored = sentences.mapIndexed { i, s -> Triple(i, s, tokens(s.text).intersect(q)) }.filter { it.third.isNotEmpty() }
        val top = scored.sortedWith(compareByDescending<Triple<Int, Sentence, Set<String>>> { it.third.size }.thenBy { it.first })
            .take(max).sortedBy { it.first }
        return top.map { it.second } to phrases(query, top.map { it.second.text })
    }

    /** The record's message: summary, speakers, chapters, and the points matching the agent's focus. */
    fun composeMessage(agentName: String?, agentFocus: String?): String = buildString {
        if (!agentName.isNullOrBlank()) append("> 由「").append(agentName).append("」整理\n\n")
        append("## 摘要\n\n").append(summary).append("\n\n")
        append("## 发言人\n\n")
        speakers.forEach { sp -> append("- ").append(sp).append("：").append(segments.count { it.speaker == sp }).append(" 段发言\n") }
        append("\n## 章节\n\n")
        chapters.forEach { c ->
            append(c.id).append(". **").append(c.headline).append("**（").append(mmss(c.startMs)).append("-").append(mmss(c.endMs)).append("）\n")
            append("   ").append(c.summary).append("\n")
        }
        if (!agentName.isNullOrBlank()) {
            val (hits, words) = related("$agentName ${agentFocus.orEmpty()}")
            append("\n## 「").append(agentName).append("」关注要点\n\n")
            if (hits.isEmpty()) {
                append("录音中没有与该智能体关注方向直接相关的内容。\n")
            } else {
                hits.forEach { s -> append("- [").append(mmss(s.segment.startMs)).append("] ").append(s.segment.speaker).append("：").append(s.text).append("\n") }
                append("\n关联词：").append(words.take(8).joinToString("、")).append("\n")
            }
        }
    }.trim()

    /** Chat answer built from the transcript sentences that share words with the question. */
    fun answer(question: String): String {
        val (hits, words) = related(question)
        val q = cut(question.trim(), 30)
        if (hits.isEmpty()) return "录音中没有直接提到「$q」的内容。录音的主要内容是：$summary"
        return buildString {
            append("关于「").append(q).append("」，录音中相关的内容有：\n")
            hits.forEachIndexed { i, s ->
                append(i + 1).append(". [").append(mmss(s.segment.startMs)).append("] ").append(s.segment.speaker).append("：").append(s.text).append("\n")
            }
            append("共同提到：").append(words.take(8).joinToString("、"))
        }
    }

    companion object {
        private val SPEAKER = Regex("^([^：:，,。.!?！？\\d\\s][^：:，,。.!?！？]{0,19})\\s*[：:]\\s*(.*)$")
        private val CJK = Regex("[\\u3400-\\u9fff]")
        private val STOP_CHARS = "的了是在我你他她它们这那有和就也都吗呢吧啊么什个一不要会说对把被着".toSet()
        private val STOP_WORDS = setOf(
            "the", "and", "is", "are", "was", "were", "what", "how", "why", "who", "which", "that", "this", "of",
            "to", "in", "on", "for", "it", "we", "you", "do", "does", "did", "be", "a", "an", "about", "with",
        )

        fun splitSentences(text: String): List<String> =
            text.split(Regex("(?<=[。！？!?；;])|(?<=\\.)\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

        /** Latin words (lower case) and CJK character pairs, without common function words. */
        fun tokens(text: String): Set<String> {
            val out = HashSet<String>()
            Regex("[A-Za-z0-9]{2,}").findAll(text).map { it.value.lowercase() }.filter { it !in STOP_WORDS }.forEach { out += it }
            Regex("[\\u3400-\\u9fff]+").findAll(text).forEach { run ->
                val s = run.value
                for (i in 0 until s.length - 1) {
                    if (s[i] in STOP_CHARS && s[i + 1] in STOP_CHARS) continue
                    out += s.substring(i, i + 2)
                }
            }
            return out
        }

        /** The longest pieces of [query] (Latin words, CJK runs of 2+ characters) found in [texts]. */
        private fun phrases(query: String, texts: List<String>): Set<String> {
            val out = LinkedHashSet<String>()
            val words = texts.joinToString(" ").lowercase()
            Regex("[A-Za-z0-9]{2,}").findAll(query).map { it.value.lowercase() }.filter { it !in STOP_WORDS && words.contains(it) }.forEach { out += it }
            Regex("[\\u3400-\\u9fff]+").findAll(query).forEach { run ->
                val q = run.value
                var i = 0
                while (i < q.length - 1) {
                    var j = q.length
                    while (j - i >= 2 && texts.none { it.contains(q.substring(i, j)) }) j--
                    if (j - i >= 2 && !q.substring(i, j).all { it in STOP_CHARS }) { out += q.substring(i, j); i = j } else i++
                }
            }
            return out
        }

        private fun join(parts: List<String>): String =
            parts.joinToString("") { p -> if (CJK.containsMatchIn(p)) p else "$p " }.trim()

        private fun stripEnd(s: String): String = s.trim().trimEnd('。', '！', '？', '!', '?', '；', ';', '.', '，', ',')

        /** At most [max] characters for CJK text (twice that for other text), with an ellipsis when cut. */
        fun cut(s: String, max: Int): String {
            val limit = if (CJK.containsMatchIn(s)) max else max * 2
            val cps = s.codePointCount(0, s.length)
            if (cps <= limit) return s
            return s.substring(0, s.offsetByCodePoints(0, limit)).trimEnd() + "…"
        }

        fun mmss(ms: Long): String = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)
    }
}
