/*
 * Fills the message table through messageDao and checks how the board's tabs split rows by
 * messageType, list them newest first, and pick up rows inserted while the screen is open.
 * assertShown checks a fixed list of seven texts, each of which must be visible exactly when it is
 * named. A test therefore states the whole visible set of a tab in one call. A second test checks
 * the notification-access banner, which must go away once the secure setting lists the app's
 * listener.
 */
package tw.prirolor.taxidispatch

import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tw.prirolor.taxidispatch.data.AppDatabase
import tw.prirolor.taxidispatch.data.Message

/** A tall screen, so that every row of a tab is laid out at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class BoardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every row shares the same group and sender, so only text, type and receivedAt differ between
     * rows; runBlocking is needed because insert suspends.
     */
    private fun AppDatabase.add(text: String, type: String, at: Long) = runBlocking {
        messageDao().insert(Message(groupName = "抓單控04", senderName = "王小明", rawText = text, receivedAt = at, messageType = type))
    }

    private fun waitForRow(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passing text as the assertion message means a failure names the row that was wrongly shown
     * or hidden.
     */
    private fun assertShown(vararg expected: String) {
        val all = listOf("2340 新莊思源路100號", "有客 林口文化路 等", "大家早", "==交通公告==", "哈哈", "1905 板橋文化路", "T502 請回報")
        for (text in all) {
            val shown = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            assertEquals(text, text in expected, shown)
        }
    }

    @Test
    fun tabsListTheirRowsNewestFirstAndFollowTheDatabase() {
        val db = freshDatabase()
        // Rows are inserted with receivedAt 5 down to 1, so insertion order and newest-first order
        // agree.
        db.add("2340 新莊思源路100號", "PATCH_ORDER", 5)
        db.add("有客 林口文化路 等", "RAW", 4)     // suspected: a road can be read from it
        db.add("大家早", "RAW", 3)
        db.add("==交通公告==", "INFO_BULLETIN", 2)
        db.add("哈哈", "CHATTER", 1)
        launchApp()

        waitForRow("2340 新莊思源路100號")
        // The orders tab shows the PATCH_ORDER row and the RAW row tagged 疑似. The RAW 大家早 stays
        // out, so only some RAW rows qualify.
        assertShown("2340 新莊思源路100號", "有客 林口文化路 等")
        compose.onNodeWithText("疑似").assertExists()
        compose.onNodeWithText("公告").performClick()
        assertShown("==交通公告==")
        compose.onNodeWithText("其他").performClick()
        assertShown("大家早", "哈哈")
        compose.onNodeWithText("全部").performClick()
        assertShown("2340 新莊思源路100號", "有客 林口文化路 等", "大家早", "==交通公告==", "哈哈")
        // In the all tab, the rows at receivedAt 5, 3 and 1 must have rising top coordinates,
        // which means the list is newest first.
        val tops = listOf("2340 新莊思源路100號", "大家早", "哈哈").map {
            compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)

        compose.onNodeWithText("派車單").performClick()
        // Rows are added after the screen is up, with no relaunch. The PATCH_ORDER row at 6 must
        // appear, while the RAW T502 row at 7 has no road and stays out of the orders tab.
        db.add("1905 板橋文化路", "PATCH_ORDER", 6)
        db.add("T502 請回報", "RAW", 7)
        waitForRow("1905 板橋文化路")
        assertShown("1905 板橋文化路", "2340 新莊思源路100號", "有客 林口文化路 等")
    }

    @Test
    fun bannerOpensNotificationAccessUntilItIsOn() {
        freshDatabase()
        val app = launchApp()
        // The banner's button must start an activity whose action is one of the android.settings
        // intents.
        compose.onNodeWithText("前往開啟").performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertTrue(started.action!!.startsWith("android.settings."))

        // Writing the listener's component name into enabled_notification_listeners and recreating
        // the activity removes the banner but keeps the tab row.
        Settings.Secure.putString(appContext.contentResolver, "enabled_notification_listeners",
            "${appContext.packageName}/${appContext.packageName}.service.LineNotificationListener")
        app.recreate()
        compose.onNodeWithText("前往開啟").assertDoesNotExist()
        compose.onNodeWithText("派車單").assertExists()
    }
}
