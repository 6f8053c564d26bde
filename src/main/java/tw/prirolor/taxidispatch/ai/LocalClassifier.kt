/*
 * Labels one group chat message with a type string and a confidence by running ordered checks on
 * its text, where the first rule that matches returns, so rule order decides every overlap (a
 * dispatcher's message containing "==北區==" is a bulletin, not an order). For order-like results
 * the extract helpers also fill in the order number, short pickup address, pickup time and group
 * code. The object holds no state between calls.
 */
package tw.prirolor.taxidispatch.ai

/**
 * 純規則引擎本地訊息分類器。
 * 不使用任何 AI API。
 *
 * 判定優先順序：
 *   1. 隱藏訊息 → CHATTER
 *   2. 貼圖 / 單或雙字元 → CHATTER
 *   3. 群報明確格式 → INFO_BULLETIN
 *   4. 確認成功 → SUCCESS_RECORD
 *   5. 長訊息（>300 字）→ INFO_BULLETIN
 *   6. @開頭 → DRIVER_REPLY（@派單員）或 ASSIGNMENT
 *   7. 派單員發話且含地址，或短訊息含地址與數字 → PATCH_ORDER
 *   8. 其餘 → RAW
 */
object LocalClassifier {

    /**
     * Fields other than type and confidence are null unless the rule that fired extracts them;
     * only the PATCH_ORDER results fill all four extracted fields.
     */
    data class Result(
        val type: String,
        val confidence: Float,
        val orderNumber: String? = null,
        val mentionedDriver: String? = null,
        val shortOrigin: String? = null,
        val pickupTime: String? = null,
        val groupCode: String? = null,
    )

    /**
     * @param senderName 發話者（不含括號分機號）；可為 null
     * @param body 訊息全文
     * @param dispatcherNames 派單員姓名清單（不含括號/分機號）；可為空集合
     */
    fun classify(
        senderName: String?,
        body: String,
        dispatcherNames: Set<String> = emptySet(),
    ): Result {
        // Rule 1: 隱藏訊息 → 靜默（含系統已隱藏含有私密資訊）
        if (body.contains("系統已隱藏") || body.contains("系統已隱藏含有私密資訊")) {
            return Result("CHATTER", 0.99f)
        }

        // Rule 2: 純表情 / 單或雙字元貼圖
        if (body.matches(Regex("""\[.{0,10}]"""))) {
            // matches() needs the whole body to be one bracketed tag of up to 10 characters, such
            // as "[貼圖]"; brackets inside longer text pass through.
            return Result("CHATTER", 0.95f)
        }
        /**
         * Runs after the bracket check, so an empty body also ends here as CHATTER.
         */
        if (body.length <= 2) {
            return Result("CHATTER", 0.9f)
        }

        // Rule 3: 群報明確格式 = 2 個以上等號 ==xxx== → INFO_BULLETIN
        if (Regex("={2,}[^=]+={2,}").containsMatchIn(body)) {
            return Result("INFO_BULLETIN", 0.95f, groupCode = extractGroupCode(body))
        }

        // Rule 4: 確認成功格式（含「編號」「司機」「車型」等關鍵字）
        if (body.contains("編號") && body.contains("司機") && body.contains("車型")) {
            // All three keywords are required; it is checked before the 300-character rule, so a
            // long success record keeps this type.
            return Result("SUCCESS_RECORD", 0.92f)
        }

        // Rule 5: 超長訊息（>300 字）直接判定為資訊公告
        if (body.length > 300) {
            return Result("INFO_BULLETIN", 0.85f, groupCode = extractGroupCode(body))
        }

        // Rule 6: @司機 或 @姓名 開頭的指派訊息
        val atMatch = Regex("""^@(\S+(?:\s\S+)?)""").find(body)
        if (atMatch != null) {
            // The capture takes at most two whitespace-separated tokens after a leading @.
            // Matching is substring either way, so "@王" matches a dispatcher "王小明". With an empty
            // dispatcherNames every @ message becomes ASSIGNMENT.
            val atName = atMatch.groupValues[1]
            // 依 @ 對象是否為派單員判定方向
            val isDispatcher = dispatcherNames.any { d -> d.contains(atName) || atName.contains(d.trimEnd()) }
            return if (isDispatcher) {
                Result("DRIVER_REPLY", 0.9f, mentionedDriver = atName)
            } else {
                // 非派單員對司機 @ → 指派意圖
                Result("ASSIGNMENT", 0.80f, mentionedDriver = atName)
            }
        }

        // Rule 7: 派單員發出的派單
        // 判定：senderName 在 dispatcherNames 集合中 AND 訊息含地址關鍵字
        val isDispatcherSender = senderName != null &&
            dispatcherNames.any { d -> senderName.contains(d.trimEnd()) || d.contains(senderName.trimEnd()) }
        /**
         * One character such as "區" or "號" is enough to count as an address.
         */
        val hasAddress = containsAddressKeyword(body)

        if (isDispatcherSender && hasAddress) {
            return Result(
                type = "PATCH_ORDER",
                confidence = 0.90f,
                orderNumber = extractOrderNumber(body),
                shortOrigin = extractShortOrigin(body),
                pickupTime = extractPickupTime(body),
                groupCode = extractGroupCode(body),
            )
        }

        // Rule 8: 短訊息（≤ 80 字）含地址 + 數字，高度推定為工單
        if (body.length <= 80 && hasAddress && body.contains(Regex("""\d{2,}"""))) {
            // Catches orders from senders not known as dispatchers: "1905 中山路" is 8 characters,
            // has "路" and has "1905", so it qualifies at the lower confidence.
            return Result(
                type = "PATCH_ORDER",
                confidence = 0.72f,
                orderNumber = extractOrderNumber(body),
                shortOrigin = extractShortOrigin(body),
                pickupTime = extractPickupTime(body),
                groupCode = extractGroupCode(body),
            )
        }

        // Rule 9: 發話者是派單員但訊息無地址 → RAW（低信心）
        if (isDispatcherSender) {
            // A dispatcher message without an address keyword reaches here only after failing
            // every earlier rule.
            return Result("RAW", 0.50f, orderNumber = extractOrderNumber(body))
        }

        // Fallback: 未知類型 → RAW（低信心）
        return Result("RAW", 0.40f)
    }

    // ── 欄位萃取 ──────────────────────────────────────────────────

    private fun extractOrderNumber(body: String): String? {
        // 行內「編號：XXX」（允許冒號後有空白），取冒號後連續字母數字
        Regex("""編號[：:]\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE)
            .find(body)?.let { return it.groupValues[1] }
        // 開頭為單碼（一個字母加 3~5 位數字，如「T501」）
        Regex("""^([A-Z]\d{3,5})\b""").find(body.trim())?.let { return it.groupValues[1] }
        // The leading-code pattern is case-sensitive and needs a word boundary, so "t501" and
        // "T501A" give null.
        return null
    }

    /**
     * 萃取用車時間（HH:MM），僅看第一個非空白行：
     * - 常見派單格式：「23:40」、「1840」、「1905 某某路…」。
     * - 取不到則回傳 null。
     */
    internal fun extractPickupTime(body: String): String? {
        // Only the first non-blank line is read; a blank body returns null.
        val firstLine = body.lineSequence().firstOrNull { it.isNotBlank() } ?: return null

        // 首行內任何 HH:MM（合法時分範圍內）
        Regex("""(\d{1,2})[:：](\d{2})""").find(firstLine)?.let { m ->
            val hh = m.groupValues[1].toIntOrNull() ?: return null
            val mm = m.groupValues[2].toIntOrNull() ?: return null
            // "7:05" becomes "07:05"; an out-of-range value such as "25:00" falls through to the
            // four-digit check.
            if (hh in 0..23 && mm in 0..59) return "%02d:%02d".format(hh, mm)
        }

        // 行首 4 數字當用車時間（例「1905 某某路…」）
        Regex("""^\s*(\d{2})(\d{2})\b""").find(firstLine)?.let { m ->
            val hh = m.groupValues[1].toIntOrNull() ?: return null
            val mm = m.groupValues[2].toIntOrNull() ?: return null
            // "1905 中山路" gives "19:05". "1960" fails the minute range, and "19050" fails the word
            // boundary.
            if (hh in 0..23 && mm in 0..59) return "%02d:%02d".format(hh, mm)
        }

        return null
    }

    /**
     * 從訊息萃取群碼（如 "🌊"、"👿"）。掃描 body 全文，
     * 回傳出現次數最多的已知群碼（同次數取清單中較前者）。
     */
    internal fun extractGroupCode(body: String): String? {
        val known = listOf("🌊", "👿", "🌾", "💋", "🔸", "🌟", "⛽", "🚦", "🌌", "🌈", "💥", "🔥", "✅", "🌓", "🌗")
        // 找出訊息出現次數最多的已知群碼
        val counts = known.associateWith { body.split(it).size - 1 }
        // split counts non-overlapping occurrences. associateWith keeps list order and maxByOrNull
        // keeps the first maximum, so ties go to the earlier emoji. "🌊🔥🔥" yields "🔥".
        return counts.entries.filter { it.value > 0 }.maxByOrNull { it.value }?.key
    }

    /**
     * 提取短版接客地址。格式：行政區 + 路名（最多 8 字）。
     * 逐行掃描，第一個含路名的行即回傳；該行無已知區名時只回傳路名。
     * 全文無路名則回傳 null。
     */
    internal fun extractShortOrigin(body: String): String? {
        val areas = listOf(
            "中正", "大同", "中山", "松山", "大安", "萬華", "信義", "士林", "北投",
            "內湖", "南港", "文山", "板橋", "三重", "中和", "永和", "新莊", "新店",
            "土城", "蘆洲", "汐止", "樹林", "鶯歌", "三峽", "淡水", "瑞芳", "五股",
            "泰山", "林口", "深坑", "石碇", "坪林", "三芝", "石門", "金山", "萬里",
            "八里", "平溪", "雙溪", "貢寮", "金門", "桃園", "中壢", "平鎮", "八德",
            "楊梅", "蘆竹", "大溪", "大園", "龜山", "龍潭", "新屋", "觀音", "復興"
        )

        // The lazy match fails at any start that needs more than 8 characters before the suffix.
        // For "台北市中山區南京東路" it starts at "北" and gives "北市中山區南京東路".
        val roadRegex = """([一-鿿]{1,8}?(?:路|街|大道))""".toRegex()

        for (line in body.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // Takes the area that comes first in the line, so a road named after another area
            // (「新莊區中正路」) keeps the district written before it.
            val area = areas.filter { trimmed.contains(it) }.minByOrNull { trimmed.indexOf(it) }
            val roadMatch = roadRegex.find(trimmed)?.groupValues?.get(1)

            if (area != null && roadMatch != null) {
                // 避免地址重複（如「中正中正路」）；區名前的市名（如「台北市」）一併去掉
                return if (roadMatch.contains(area)) roadMatch.substring(roadMatch.indexOf(area)) else (area + roadMatch).take(8)
            }
            // The first line with a road wins even when it names no area, so an area given on a
            // later line is never combined with it.
            if (roadMatch != null) {
                return roadMatch.take(8)
            }
        }
        return null
    }

    // 地址關鍵字（台灣常見街路單位）
    private fun containsAddressKeyword(text: String): Boolean =
        listOf("路", "街", "巷", "弄", "號", "段", "區", "市", "樓")
            .any { text.contains(it) }
}
