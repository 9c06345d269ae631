/*
 * Rewrites a spoken phrase into the value a form field should get, choosing a strategy from the
 * field's purpose. Place phrases lose a leading verb. Web phrases become the host of a single
 * site, or lose their lead and tail filler. Stock phrases lose filler and have a six-character
 * code turned into Arabic digits. Phone and number phrases become a digit string. Each path
 * returns null when it is unsure or when nothing would change, and all of them share the prefix
 * and suffix strippers, sentence splitting and the DIGITS table.
 */
package ime.intent

/**
 * 根据字段用途把口述内容改写成该填的值。
 *
 * * 网址：整句只指向一个站时给出它的域名；否则剥掉首尾套话。
 * * 地点：剥掉动词前缀。
 * * 号码：转成数字串，认不出就返回 null。
 * * 消息、密码、邮箱：不改写。
 */
object IntentRewriter {

    /**
     * text is the value to fill in, original is the unchanged utterance, and stock and digit
     * rewrites pass the text itself as explain.
     */
    data class Rewrite(val text: String, val explain: String, val original: String)

    /** null 表示"拿不准就原样返回，宁可不填也别填错"。 */
    fun rewrite(said: String, purpose: FieldPurpose, raw: String? = null): Rewrite? {
        /**
         * Strategies get both the trimmed text and the untrimmed said; place and web compare their
         * result against the trimmed copy, while stock compares against the untrimmed one.
         */
        val t = said.trim().trimEnd(*charArrayOf())
        if (t.isEmpty()) return null
        /**
         * Only WEB uses raw; message, password and email fields are never rewritten.
         */
        return when (purpose) {
            FieldPurpose.PLACE -> place(t, said)
            FieldPurpose.WEB -> web(t, said, raw)
            FieldPurpose.STOCK -> stock(t, said)
            FieldPurpose.PHONE, FieldPurpose.NUMBER -> digits(t, said)
            FieldPurpose.MESSAGE, FieldPurpose.PASSWORD, FieldPurpose.EMAIL -> null
        }
    }

    // ========== 股票/基金 ==========
    // 剥掉首尾套话；六位数字（含汉字数字）转成阿拉伯数字。
    private fun stock(raw: String, original: String): Rewrite? {
        var t = raw
        for (lead in STOCK_LEAD) {
            // Only the first matching lead phrase is removed, and never when it is the whole text,
            // so "查查" on its own stays "查查" instead of becoming empty.
            if (t.startsWith(lead) && t.length > lead.length) { t = t.removePrefix(lead); break }
        }
        // Leading marks and spaces are trimmed before the tail check, so a tail phrase is matched
        // against the core text.
        t = t.trimStart(*LEADING_MARKS).trim()
        for (tail in STOCK_TAIL) {
            // At most one tail phrase is removed, with the same rule that the whole text is never
            // removed.
            if (t.endsWith(tail) && t.length > tail.length) { t = t.removeSuffix(tail); break }
        }
        t = t.trim().trimEnd(*charArrayOf())
        val code = t.filter { it !in "" }
        // 六个字全是数字才转；混了别的字整句不动。
        if (code.length == 6 && code.all { it in DIGITS || it.isDigit() }) {
            t = code.map { DIGITS[it] ?: it }.joinToString("")
        }
        // Returns null when the result is empty or identical to the untrimmed original.
        return if (t.isNotEmpty() && t != original) Rewrite(t, t, original) else null
    }

    // ========== 网址 ==========
    private fun web(t: String, original: String, raw: String? = null): Rewrite? {
        // 已经是网址就不改。
        if (isAddress(t)) return null
        // 整句只指向一个站：先看原话，再看处理后的说法。
        raw?.let { hostOf(it) }?.let { return Rewrite(it, "" + it, original) }
        // The caller's raw phrase is checked first, so if it resolves to one host, that host wins
        // even when the processed text would resolve differently.
        hostOf(t)?.let { return Rewrite(it, "" + it, original) }
        // 多句或点了几个站时拿不准，不改。
        if (isMultiSentence(t)) return null
        // Uses raw when given, so the veto reflects the unprocessed wording.
        if (namesSeveralSites(raw ?: t)) return null
        val s = stripLead(t).let { stripTail(it) }
        if (s.isEmpty()) return null
        if (isAddress(s)) return null
        // Rewrites only when stripping the lead and tail actually changed something.
        if (s != t) return Rewrite(s, "" + s, original)
        return null // 拿不准，原样返回
    }

    // 把一句话切成短语。
    private val PHRASE_BREAK = Regex("")

    /**
     * 各短语都能认出、且指向同一个站时返回该域名；有短语认不出或指向几个站时返回 null。
     */
    fun hostOf(t: String): String? {
        val body = t.trim().trimEnd(*charArrayOf())
        if (body.isEmpty()) return null
        // Without a usable break pattern the whole body is treated as one phrase, and blank pieces
        // are dropped.
        val parts = (PHRASE_BREAK.usable?.split(body) ?: listOf(body)).map { it.trim() }.filter { it.isNotEmpty() }
        val hosts = parts.map { phraseHost(it) }
        if (hosts.isNotEmpty()) {
            // One unrecognised phrase vetoes the result: [baidu.com, baidu.com] gives baidu.com,
            // [baidu.com, null] gives null, and [baidu.com, google.com] gives null.
            if (hosts.any { it == null }) return null
            val distinct = hosts.distinct()
            if (distinct.size == 1) return distinct.first()
        }
        return null
    }

    /** 有没有在指名好几个站——几个短语各报一站。 */
    private fun namesSeveralSites(t: String): Boolean {
        val parts = (PHRASE_BREAK.usable?.split(t) ?: listOf(t)).map { it.trim() }.filter { it.isNotEmpty() }
        // Unlike hostOf, unrecognised phrases are ignored here, so one recognised site plus
        // unknown phrases gives false.
        val recognised = parts.mapNotNull { phraseHost(it) }
        return recognised.distinct().size > 1
    }

    private fun phraseHost(p: String): String? {
        val body = stripLead(p).let { stripTail(it) }
        // The lookup uses the stripped, lowercased body, so "Google" becomes "google" and then
        // google.com; after that, spokenAddress is tried on the stripped body and then on the full
        // phrase.
        SITES[body.lowercase()]?.let { return it }
        return spokenAddress(body) ?: spokenAddress(p)
    }

    // 口述的网址：先折叠字符，带口述记号时把口述的斜杠、点换成符号并去掉空隙，再找域名。
    private fun spokenAddress(p: String): String? {
        // Spoken marks are detected on the phrase before folding.
        val speech = SPOKEN_MARK.usable?.containsMatchIn(p) == true
        var body = fold(p)
        if (speech) {
            body = SPOKEN_SLASH.replace(body, "/")
            body = SPOKEN_DOT.replace(body, ".")
            body = ASCII_GAP.replace(body, "")
        }
        // 主机名以已知站名结尾时直接用该站的域名。
        val www = NAMED_HOST.usable?.find(body)
        if (www != null) {
            val site = www.groupValues[1]
            // The captured host is tested against each SITES key by suffix in map order, so a
            // capture ending in "google" returns google.com.
            SITES.keys.firstOrNull { site.endsWith(it) }?.let { return SITES.getValue(it) }
        }
        // 有口述记号时在句中查找，否则要整串匹配。
        val host = (if (speech) ADDRESS.find(body) else ADDRESS.matchEntire(body))?.value ?: return null
        return host.removePrefix("").trimEnd(*charArrayOf())
    }

    /** 整串像网址且带点。 */
    private fun isAddress(s: String): Boolean =
        Regex("").matches(s) && '.' in s

    // 全角→半角、大写→小写。
    private fun fold(s: String): String = buildString(s.length) {
        // Full-width characters U+FF01–U+FF5E shift down by 0xFEE0 to ASCII, so 'Ａ' (U+FF21)
        // becomes 'A' (0x41) and then 'a' after lowercasing.
        for (c in s) append(if (c in '！'..'～') c - 0xFEE0 else c)
    }.lowercase()

    // ========== 地点 ==========
    private fun place(t: String, original: String): Rewrite? {
        // 多句不改。
        if (isMultiSentence(t)) return null
        // Only a leading verb is removed here; tail filler is kept.
        val s = stripLead(t).trimEnd(*charArrayOf())
        if (s.isNotEmpty() && s != t) return Rewrite(s, "" + s, original)
        return null // 没剥掉什么，原样返回
    }

    // ========== 号码 ==========
    private fun digits(t: String, original: String): Rewrite? {
        // A minimum of one digit applies here, compared with the default of two.
        val s = numberOnly(t, 1) ?: return null // 认不出号码就不改
        return Rewrite(s, s, original)
    }

    /**
     * 把口述号码转成数字串：汉字数字和全角数字转成半角数字，口述横杠转成 -。
     * 数字不足 [minDigits] 个、或夹了别的字时返回 null。
     */
    fun numberOnly(said: String, minDigits: Int = 2): String? {
        // Trailing marks are trimmed first and spaces again afterwards, so a mark followed by a
        // space is still removed.
        val t = said.trim().trimEnd(*TRAILING_MARKS).trim()
        if (t.isEmpty()) return null
        val sb = StringBuilder()
        var kept = 0
        var i = 0
        while (i < t.length) {
            val c = t[i]
            // 口述横杠。
            val hyphen = SPOKEN_HYPHEN.firstOrNull { t.startsWith(it, i) }
            // 量词后跟数字：按次数重复该数字。
            val rep = REPEATERS.firstOrNull { (word, _) ->
                t.startsWith(word, i) && t.getOrNull(i + word.length)?.let { it in DIGITS || it.isDigit() } == true
            }
            // A repeater is checked before the other branches and consumes its word plus exactly
            // one digit character, so a word with count 3 followed by '八' appends "888" and adds 3
            // to kept.
            if (rep != null) {
                val d = DIGITS[t[i + rep.first.length]] ?: t[i + rep.first.length]
                repeat(rep.second) { sb.append(d); kept++ }
                i += rep.first.length + 1
                continue
            }
            when {
                // Chinese digits map through DIGITS, so "幺三八" becomes "138" with kept at 3.
                c in DIGITS -> { sb.append(DIGITS[c]); kept++ }
                // Full-width '５' becomes '5'; other isDigit characters are appended unchanged.
                c.isDigit() -> { sb.append(if (c in '０'..'９') c - 0xFEE0 else c); kept++ }
                // A spoken hyphen becomes '-' but does not count toward kept.
                hyphen != null -> { sb.append('-'); i += hyphen.length; continue }
                c.isWhitespace() -> { }
                c in "" -> sb.append('-')
                else -> return null // 夹了别的字就不是号码
            }
            i++
        }
        // 要识别出一串才算号码。
        if (kept < minDigits) return null
        val s = sb.toString().trim().trim(*charArrayOf())
        // Returns null when nothing was converted, for example when "138" yields "138".
        return s.takeIf { it.isNotEmpty() && it != said.trim() }
    }

    // ========== 共用 ==========
    private val LEAD_VERBS = listOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    ).filter { it.isNotEmpty() } // an emptied entry matches nothing
    /**
     * Scanned in list order, and only the first match is removed.
     */
    private val STOCK_LEAD = listOf("", "", "", "", "", "", "", "", "",
        "查查", "", "看看", "", "", "", "", "", "").filter { it.isNotEmpty() }
    private val STOCK_TAIL = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "").filter { it.isNotEmpty() }

    private val SENTENCE_BREAK = Regex("")

    private val SPOKEN_MARK = Regex("")
    private val SPOKEN_SLASH = Regex("")
    private val SPOKEN_DOT = Regex("")
    private val ASCII_GAP = Regex("")
    private val NAMED_HOST = Regex("")
    private val ADDRESS = Regex("")

    /**
     * Trims the text before searching; with no usable pattern the answer is false.
     */
    fun isMultiSentence(t: String): Boolean = SENTENCE_BREAK.usable?.containsMatchIn(t.trim().trimEnd(*charArrayOf())) == true

    // An emptied pattern matches nothing; as it stands it would match at every position.
    private val Regex.usable: Regex? get() = takeIf { pattern.isNotEmpty() }

    /**
     * Pairs with an empty name or host are dropped, and lookups use lowercased text, so only
     * lowercase keys can match.
     */
    private val SITES: Map<String, String> = mapOf(
        "" to "baidu.com", "" to "google.com", "google" to "google.com", "" to "",
        "" to "tmall.com", "" to "", "" to "pinduoduo.com", "" to "weibo.com",
        "" to "", "" to "douban.com", "" to "bilibili.com", "" to "bilibili.com",
        "bilibili" to "bilibili.com", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "douyin.com", "" to "",
        "" to "kuaishou.com", "" to "ctrip.com", "" to "qunar.com", "" to "meituan.com",
        "" to "dianping.com", "" to "alipay.com", "" to "", "" to "news.cn", "" to "",
        "youtube" to "youtube.com", "" to "youtube.com", "" to "wikipedia.org",
        "" to "amazon.com", "" to "",
        "12306" to ""
    ).filter { (name, host) -> name.isNotEmpty() && host.isNotEmpty() }

    private fun stripLead(s: String): String {
        // Removes only the first matching verb and never the whole string, then trims spaces and
        // leading marks.
        for (v in LEAD_VERBS) if (s.startsWith(v) && s.length > v.length) return s.removePrefix(v).trim().trimStart(*LEADING_MARKS)
        return s
    }
    private val LEADING_MARKS = charArrayOf()

    private val TAIL_NOISE = listOf("", "", "", "", "", "", "", "", "").filter { it.isNotEmpty() }
    private fun stripTail(s: String): String {
        var t = s
        // Removes at most one tail phrase, never the whole string, then trims.
        for (v in TAIL_NOISE) if (t.endsWith(v) && t.length > v.length) { t = t.removeSuffix(v); break }
        return t.trim()
    }

    /**
     * Spoken variants share a digit: '幺' and '一' both give '1', '两' and '二' both give '2', and '零'
     * and '〇' both give '0'.
     */
    private val DIGITS = mapOf(
        '零' to '0', '一' to '1', '幺' to '1', '二' to '2', '两' to '2', '三' to '3', '四' to '4',
        '五' to '5', '六' to '6', '七' to '7', '八' to '8', '九' to '9', '〇' to '0'
    )

    private val SPOKEN_HYPHEN = listOf("", "", "", "", "", "").filter { it.isNotEmpty() }

    private val TRAILING_MARKS = charArrayOf()
    /**
     * Each pair holds a word and the number of times the following digit is repeated.
     */
    private val REPEATERS = listOf("" to 3, "" to 2, "" to 2).filter { it.first.isNotEmpty() }
}
