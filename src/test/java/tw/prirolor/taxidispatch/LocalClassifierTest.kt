/*
 * Calls LocalClassifier directly, with no Android or database, to check the type and confidence it
 * returns and the fields it reads from the text. The cases go down the rules in order. Each line
 * shows a message caught by one rule before later rules could apply. Only one name is passed as a
 * dispatcher.
 */
package tw.prirolor.taxidispatch

import org.junit.Assert.assertEquals
import org.junit.Test
import tw.prirolor.taxidispatch.ai.LocalClassifier
import tw.prirolor.taxidispatch.ai.LocalClassifier.Result

/** The classifier's rules, in their priority order, and the fields it reads from a message. */
class LocalClassifierTest {
    private val dispatchers = setOf("陳大華")

    /**
     * The sender comes first and defaults to null, so most cases run without any sender.
     */
    private fun classify(body: String, sender: String? = null) = LocalClassifier.classify(sender, body, dispatchers)

    @Test
    fun rulesApplyInPriorityOrder() {
        // The hidden-message text is CHATTER at 0.99 even from a dispatcher, so this rule comes
        // before any rule that looks at the sender.
        assertEquals(Result("CHATTER", 0.99f), classify("系統已隱藏含有私密資訊的訊息", "陳大華"))
        assertEquals(Result("CHATTER", 0.95f), classify("[貼圖]"))
        assertEquals(Result("CHATTER", 0.9f), classify("好"))
        assertEquals(Result("INFO_BULLETIN", 0.95f, groupCode = "🌊"), classify("==群報== 🌊 編號 司機 車型"))
        assertEquals(Result("SUCCESS_RECORD", 0.92f), classify("編號12 司機A 車型休旅 新莊思源路"))
        // A dispatcher's 305-character text (5 × 61) is read as INFO_BULLETIN even though it is
        // full of a road name.
        assertEquals("INFO_BULLETIN", classify("新莊思源路".repeat(61), "陳大華").type)
        assertEquals(Result("DRIVER_REPLY", 0.9f, mentionedDriver = "陳大華 可接"), classify("@陳大華 可接"))
        // The same @ form is DRIVER_REPLY when the named person is a dispatcher and ASSIGNMENT
        // otherwise. mentionedDriver keeps everything after the @, not only the name.
        assertEquals(Result("ASSIGNMENT", 0.8f, mentionedDriver = "阿明 請接"), classify("@阿明 請接 新莊思源路100號"))
        // A sender with a parenthesised suffix still matches the dispatcher name. Order number,
        // time, road and group code are all read.
        assertEquals(Result("PATCH_ORDER", 0.9f, "T501", null, "新莊思源路", "23:40", "🌊"),
            classify("T501 23:40 新莊思源路 🌊", "陳大華(12)"))
        // With no dispatcher sender, four digits plus a road still make PATCH_ORDER, at the lower
        // 0.72. 1905 becomes 19:05, and the house number is dropped from the origin.
        assertEquals(Result("PATCH_ORDER", 0.72f, null, null, "林口文化路", "19:05", null), classify("1905 林口文化路100號"))
        assertEquals("RAW", classify("林口文化路 有人嗎").type)
        // A dispatcher's order number without any road stays RAW at 0.5, but the order number is
        // kept.
        assertEquals(Result("RAW", 0.5f, orderNumber = "A1234"), classify("A1234 請回報", "陳大華"))
        assertEquals(Result("RAW", 0.4f), classify("大家早安"))
    }

    @Test
    fun fieldsAreReadFromTheMessage() {
        // The first valid time wins and its hour is padded to two digits. 25:10 and 2460 are out
        // of range and give null.
        assertEquals("08:05", LocalClassifier.extractPickupTime("\n 8:05 預約\n23:40"))
        assertEquals(null, LocalClassifier.extractPickupTime("25:10 新莊"))
        assertEquals(null, LocalClassifier.extractPickupTime("2460 新莊"))
        // The origin keeps a district and a road name, drops a city prefix, joins words split by a
        // space, and cuts sections and house numbers. Text with no road gives null.
        assertEquals("中山北路", LocalClassifier.extractShortOrigin("中山北路二段 到 林口"))
        assertEquals("板橋文化路", LocalClassifier.extractShortOrigin("板橋 文化路"))
        assertEquals("中山區南京東路", LocalClassifier.extractShortOrigin("台北市中山區南京東路100號"))
        assertEquals("新莊區中正路", LocalClassifier.extractShortOrigin("新北市新莊區中正路1號"))
        assertEquals("板橋中正路", LocalClassifier.extractShortOrigin("板橋 中正路"))
        assertEquals("文化路", LocalClassifier.extractShortOrigin("上車\n文化路100號"))
        assertEquals(null, LocalClassifier.extractShortOrigin("台北車站東三門"))
        // From text that mixes two emoji the result is 🌾, not the 🔥 that comes first.
        assertEquals("🌾", LocalClassifier.extractGroupCode("🔥🌾🔥🌾"))
        assertEquals(null, LocalClassifier.extractGroupCode("沒有群碼"))
    }
}
