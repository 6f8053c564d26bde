/*
 * Hands notifications straight to LineNotificationListener and follows one into a stored row,
 * through the ParseWorker run, to the alert. post builds a grouped notification with an optional
 * conversation title and wraps it in a StatusBarNotification with a fixed post time. The first
 * test waits until the row leaves RAW, checks its fields, then checks the high-importance
 * notification and the spoken text. The second test posts three notifications that must all be
 * dropped.
 */
package tw.prirolor.taxidispatch

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.startup.InitializationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import tw.prirolor.taxidispatch.data.AppDatabase
import tw.prirolor.taxidispatch.data.Dispatcher
import tw.prirolor.taxidispatch.service.LineNotificationListener

/** A notification handed to the app's listener, through WorkManager and ParseWorker, to the alert. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private lateinit var db: AppDatabase
    /**
     * Lazy, so the service is created only when a test first posts, after setUp has replaced the
     * database.
     */
    private val listener by lazy { Robolectric.setupService(LineNotificationListener::class.java) }

    @Before
    fun setUp() {
        db = freshDatabase()
        System.setProperty("taxidispatch.server", "http://127.0.0.1:9")
    }

    /**
     * pkg decides whether the listener takes the notification at all. The last
     * StatusBarNotification argument is the post time, which the first test expects back as
     * receivedAt.
     */
    private fun post(pkg: String, title: String, text: String?, conversation: String? = null, summary: Boolean = false) {
        val notification = Notification.Builder(appContext, "chat")
            .setContentTitle(title).setContentText(text)
            .setGroup("g").setGroupSummary(summary)
            .addExtras(Bundle().apply { putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, conversation) })
            .build()
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
            Process.myUserHandle(), null, 1_765_000_000_000))
    }

    @Test
    fun lineOrderFromDispatcherBecomesPatchOrderWithAlert() {
        // The host's part: the manifest's startup provider initialises WorkManager, as on a phone.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${appContext.packageName}.androidx-startup")
        // Registering the sender as a dispatcher lets the local classifier treat the message as an
        // order, as LocalClassifierTest shows for a dispatcher's message with a time and road.
        runBlocking { db.dispatcherDao().insert(Dispatcher("王小明")) }

        // The title carries the sender followed by a parenthesised count, yet the stored
        // senderName lacks it; groupName is taken from the conversation title.
        post(LineNotificationListener.LINE_PACKAGE, "王小明(123)", "2340 新莊思源路100號 到 林口", conversation = "抓單控04")

        // The lambda yields null until the single stored row has a type other than RAW, which
        // happens only once ParseWorker has written its fields.
        val row = waitFor("the parsed row") {
            runBlocking { db.messageDao().getRecent() }.singleOrNull()?.takeIf { it.messageType != "RAW" }
        }
        assertEquals("PATCH_ORDER", row.messageType)
        assertEquals("新莊思源路", row.shortOrigin)
        // The four digits 2340 at the start of the text become pickupTime 23:40.
        assertEquals("23:40", row.pickupTime)
        assertEquals("抓單控04", row.groupName)
        assertEquals("王小明", row.senderName)
        assertEquals(1_765_000_000_000, row.receivedAt)
        assertTrue(row.rawNotificationJson!!.contains("新莊思源路100號"))

        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alert = waitFor("the alert") { shadowOf(manager).allNotifications.singleOrNull() }
        assertEquals("新派車單：新莊思源路", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(alert.channelId).importance)
        // The engine's init is driven by hand, because speech happens only after onInit reports
        // SUCCESS.
        val tts = shadowOf(waitFor("the speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() })
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("新派車單，新莊思源路", tts.lastSpokenText)
    }

    @Test
    fun otherAppsSummariesAndEmptyNotificationsAddNoRow() {
        // Three notifications are posted: one from another package, a group summary, and one with
        // null text. The sleep gives any background write time to land before the table must still
        // be empty.
        post("com.example.chat", "王小明", "2340 新莊思源路100號 到 林口", conversation = "抓單控04")
        post(LineNotificationListener.LINE_PACKAGE, "抓單控04", "3 則新訊息", summary = true)
        post(LineNotificationListener.LINE_PACKAGE, "抓單控04", null)
        Thread.sleep(300)
        assertTrue(runBlocking { db.messageDao().getRecent() }.isEmpty())
    }
}
