/*
 * Points MessageParser at a MockWebServer through the taxidispatch.server system property, then
 * checks the request it sends and how it reads or rejects answers. The property gets the server
 * URL without its trailing slash, so the request path reads /parse.php.
 */
package tw.prirolor.taxidispatch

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
import tw.prirolor.taxidispatch.ai.MessageParser

@RunWith(RobolectricTestRunner::class)
class MessageParserTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("taxidispatch.server", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun readsTheServersAnswer() {
        // destination is the string "null" and fareEstimate is 0. The expected result has null for
        // both, so such values count as absent.
        server.enqueue(MockResponse().setBody("""{"ok":true,"result":{"category":"PATCH_ORDER","confidence":0.8,
            "pickup":"新莊思源路100號","destination":"null","fareEstimate":0,"orderNumber":"T501",
            "shortOrigin":"新莊思源路","pickupTime":"23:40","pickupLat":25.04,"pickupLng":null}}"""))

        // 600 characters go in, but the request's text field holds 500, so the input is cut before
        // sending.
        val result = runBlocking { MessageParser.parse("字".repeat(600)) }!!

        val request = server.takeRequest()
        assertEquals("POST /parse.php", "${request.method} ${request.path}")
        assertEquals("1.4.0", request.getHeader("X-App-Version"))
        assertEquals(500, JSONObject(request.body.readUtf8()).getString("text").length)
        // groupCode is missing from the answer and pickupLng is null; both come out as null.
        assertEquals(MessageParser.ParseResult("PATCH_ORDER", 0.8f, "新莊思源路100號", null, null, "T501",
            "新莊思源路", "23:40", 25.04, null, null), result)
    }

    @Test
    fun givesNullOnAFailedAnswer() {
        // Four failure shapes: HTTP 500, ok false, ok without result, and a body that is not JSON.
        // Each must give null rather than throw.
        for (answer in listOf(MockResponse().setResponseCode(500).setBody("error"), MockResponse().setBody("""{"ok":false}"""),
                MockResponse().setBody("""{"ok":true}"""), MockResponse().setBody("<html>"))) {
            server.enqueue(answer)
            assertNull(runBlocking { MessageParser.parse("2340 新莊思源路") })
        }
        // Each failed answer hands its connection back, so all four calls share one connection.
        assertEquals(listOf(0, 1, 2, 3), List(4) { server.takeRequest().sequenceNumber })
        // With the property moved off the mock server, parse still returns null.
        System.setProperty("taxidispatch.server", "http://127.0.0.1:9")
        assertNull(runBlocking { MessageParser.parse("2340 新莊思源路") })
    }
}
