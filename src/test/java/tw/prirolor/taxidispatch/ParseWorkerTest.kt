/*
 * Runs ParseWorker directly on rows inserted into a fresh database, with the server property
 * pointing at a MockWebServer. One test sends a RAW row to the server and merges the answer with
 * local extraction. Another has the server fail, so the local classification is kept. A third
 * leaves an already classified row alone with no request, and a missing id fails. Alerts are read
 * from the shadow NotificationManager.
 */
package tw.prirolor.taxidispatch

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.prirolor.taxidispatch.ai.ParseWorker
import tw.prirolor.taxidispatch.data.AppDatabase
import tw.prirolor.taxidispatch.data.Dispatcher
import tw.prirolor.taxidispatch.data.Message

/** ParseWorker's branches: rows that stay RAW locally go to the server; no answer keeps the local result. */
@RunWith(RobolectricTestRunner::class)
class ParseWorkerTest {
    private lateinit var db: AppDatabase
    private val server = MockWebServer()

    @Before
    fun setUp() {
        db = freshDatabase()
        server.start()
        System.setProperty("taxidispatch.server", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * doWork is called directly inside runBlocking, with the message id handed over as
     * KEY_MESSAGE_ID input data.
     */
    private fun run(id: Long): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<ParseWorker>(appContext)
            .setInputData(workDataOf(ParseWorker.KEY_MESSAGE_ID to id)).build().doWork()
    }

    /**
     * No messageType is passed, so the row starts with Message's default type.
     */
    private fun insert(text: String, sender: String? = null) = runBlocking {
        db.messageDao().insert(Message(groupName = "抓單控", senderName = sender, rawText = text, receivedAt = 1L))
    }

    private fun row(id: Long) = runBlocking { db.messageDao().getById(id)!! }

    private val alerts get() =
        shadowOf(appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun rawMessageTakesTheServersFieldsWithLocalFallbacks() {
        // The server gives no shortOrigin, orderNumber or groupCode. The stored row still gets
        // shortOrigin and groupCode, taken locally from the text.
        server.enqueue(MockResponse().setBody("""{"ok":true,"result":{"category":"PATCH_ORDER","pickup":"新莊思源路100號",
            "destination":"林口","fareEstimate":350,"orderNumber":null,"shortOrigin":null,"pickupTime":null,
            "pickupLat":25.04,"pickupLng":121.53,"groupCode":null}}"""))
        // There is no sender, so the local classifier gives no order type and the worker asks the
        // server.
        val id = insert("有客人 新莊思源路 等 🌊")

        assertEquals(ListenableWorker.Result.success(), run(id))

        // The request's text is the row's rawText unchanged.
        assertEquals("有客人 新莊思源路 等 🌊", JSONObject(server.takeRequest().body.readUtf8()).getString("text"))
        val row = row(id)
        assertEquals("PATCH_ORDER", row.messageType)
        assertEquals("新莊思源路100號", row.pickup)
        assertEquals("林口", row.destination)
        assertEquals(350, row.fareEstimate)
        assertEquals("新莊思源路", row.shortOrigin)   // parser gave none: local extraction
        assertEquals(25.04, row.pickupLat!!, 0.0)
        assertEquals(121.53, row.pickupLng!!, 0.0)
        assertEquals("🌊", row.groupCode)
        // The server's PATCH_ORDER leads to exactly one alert.
        assertEquals(1, alerts.size)
    }

    @Test
    fun noServerAnswerStoresTheLocalResult() {
        runBlocking { db.dispatcherDao().insert(Dispatcher("王小明")) }
        // The 502 makes the parse fail, so the local RAW result stands with its order number and
        // no alert is posted.
        server.enqueue(MockResponse().setResponseCode(502))
        val id = insert("T501 請回報", sender = "王小明")   // a dispatcher without an address stays RAW

        assertEquals(ListenableWorker.Result.success(), run(id))

        assertEquals("RAW", row(id).messageType)
        assertEquals("T501", row(id).orderNumber)
        assertEquals(0, alerts.size)
    }

    @Test
    fun parsedRowsAreLeftAndMissingRowsFail() {
        val id = insert("2340 新莊思源路100號 到 林口")
        // Marks the row CHATTER with every other parsed field null.
        runBlocking { db.messageDao().updateParsedFields(id, "CHATTER", null, null, null, null, null, null, null, null, null, null) }

        assertEquals(ListenableWorker.Result.success(), run(id))
        assertEquals("CHATTER", row(id).messageType)
        assertNull(row(id).shortOrigin)
        // No request reached the server and shortOrigin stayed null, so the worker did nothing
        // with an already classified row.
        assertEquals(0, server.requestCount)

        // Both an id with no row and a negative id make the worker fail.
        assertEquals(ListenableWorker.Result.failure(), run(id + 1))
        assertEquals(ListenableWorker.Result.failure(), run(-1))
    }
}
