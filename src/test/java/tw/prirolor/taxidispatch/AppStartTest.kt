/*
 * Drives MainActivity under Robolectric to check the startup version check, with a MockWebServer
 * answering the app's first request. That request must be for /version.php. launchWith queues
 * exactly one answer, launches the app against the server, waits for the request and checks its
 * path. launchWithConfig wraps a config fragment in the ok/result envelope beside a fixed apkUrl.
 * The tests then read, through the Compose rule, either the dialog the answer leads to or the
 * absence of any dialog. setUp gives each test a fresh database and a started server, and tearDown
 * shuts the server down.
 */
package tw.prirolor.taxidispatch

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, tabs and the startup check's dialogs, through MainActivity against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The empty rule starts no activity of its own; it finds the Compose content of whatever
     * activity launchApp starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        freshDatabase()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The answer must be queued before launch because the check runs at start. waitUntil polls
     * requestCount for up to 10 seconds, and takeRequest then takes that first request off the
     * queue so its path can be checked.
     */
    private fun launchWith(answer: MockResponse): ActivityScenario<MainActivity> {
        server.enqueue(answer)
        val app = launchApp(server.url("/").toString())
        compose.waitUntil(10_000) { server.requestCount > 0 }
        assertEquals("/version.php", server.takeRequest().path)
        return app
    }

    /**
     * The template already places a comma after apkUrl, so config must be one or more JSON members
     * with no leading comma, for example "minVersion":"1.4.0".
     */
    private fun launchWithConfig(config: String) =
        launchWith(MockResponse().setBody("""{"ok":true,"result":{"apkUrl":"http://127.0.0.1/new.apk",$config}}"""))

    /** The app gives no sign that a check has ended: a dialog would come within this time. */
    private fun settle() {
        Thread.sleep(500)
        compose.waitForIdle()
    }

    /**
     * Returns as soon as any dialog node exists in the semantics tree, and fails after 10 seconds.
     */
    private fun waitForDialog() =
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsBoardAsksForNotificationsAndSwitchesTabs() {
        // Called without a server URL; the only check is that starting the activity requested
        // POST_NOTIFICATIONS.
        launchApp().onActivity { activity ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
        // The board tab and its orders sub-tab both start selected. After that, each tab click is
        // proven by a label that only the newly opened tab shows.
        compose.onNodeWithText("派單板").assertIsSelected()
        compose.onNodeWithText("派車單").assertIsSelected()
        compose.onNodeWithText("設定").performClick()
        compose.onNodeWithText("司機資料").assertExists()
        compose.onNodeWithText("隱私").performClick()
        compose.onNodeWithText("隱私權聲明").assertExists()
        compose.onNodeWithText("派單板").performClick()
        compose.onNodeWithText("全部").assertExists()
    }

    @Test
    fun disabledServiceBlocksTheAppWithTheServersMessage() {
        launchWithConfig(""""enabled":false,"message":"系統維護中","latestVersion":"9.0.0"""")
        waitForDialog()
        compose.onNodeWithText("服務已暫停").assertExists()
        compose.onNodeWithText("系統維護中").assertExists()
        compose.onNodeWithText("派單板").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateBlocksAndDownloadsTheApk() {
        // Versions compare number by number: 1.10.0 is above 1.4.0.
        launchWithConfig(""""minVersion":"1.10.0","notes":"修正解析"""")
        waitForDialog()
        // A forced update keeps the board hidden. The download button must enqueue a
        // DownloadManager request whose URI is the apkUrl that launchWithConfig put in the answer.
        compose.onNodeWithText("派單板").assertDoesNotExist()
        compose.onNodeWithText("下載新版 APK").performClick()
        val downloads = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloads.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            assertEquals("http://127.0.0.1/new.apk", it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
        }
    }

    @Test
    fun newerVersionOffersUpdateThatCanBePutOff() {
        // minVersion is met and latestVersion is higher, so the update is optional: pressing 之後再說
        // closes the dialog and leaves the orders tab selected.
        launchWithConfig(""""minVersion":"1.4.0","latestVersion":"1.4.1"""")
        waitForDialog()
        compose.onNodeWithText("有新版本 1.4.1").assertExists()
        compose.onNodeWithText("下載更新").assertExists()
        compose.onNodeWithText("之後再說").performClick()
        compose.onNodeWithText("有新版本 1.4.1").assertDoesNotExist()
        compose.onNodeWithText("派車單").assertIsSelected()
    }

    @Test
    fun failedOrCurrentCheckShowsNoDialog() {
        // Three failed answers: HTTP 500, a body that is not JSON, and ok false. Each gets its own
        // launch, and app.close ends that activity before the next answer is queued.
        for (answer in listOf(MockResponse().setResponseCode(500), MockResponse().setBody("not json"),
                MockResponse().setBody("""{"ok":false}"""))) {
            val app = launchWith(answer)
            settle()
            assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("派單板").assertExists()
            app.close()
        }
        // A low minVersion with a latestVersion equal to the version the app sends (1.4.0, as
        // MessageParserTest reads from X-App-Version) counts as current, so no dialog may appear.
        launchWithConfig(""""minVersion":"1.0","latestVersion":"1.4.0"""")
        settle()
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
    }
}
