/*
 * Posts a message text to the server's parse endpoint and turns the JSON reply into a ParseResult,
 * or null. parse reads the server URL through StartupChecker on every call and sends at most 500
 * characters. It reads the "result" object only when the reply wrapper has ok set to true. The two
 * private extensions turn blank, literal "null", missing or non-numeric fields into null.
 */
package tw.prirolor.taxidispatch.ai

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tw.prirolor.taxidispatch.util.StartupChecker

/**
 * MessageParser — AI 訊息解析
 *
 * 架構：App → 伺服器 parse.php（伺服器端解析）
 */
object MessageParser {

    /**
     * One client is shared by all calls: connecting may take up to 15 s and reading up to 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * This is a getter, so the server URL is read again on each call instead of once when the
     * object starts.
     */
    private val PARSE_URL get() = StartupChecker.serverUrl() + "/parse.php"

    data class ParseResult(
        val category:     String,
        val confidence:   Float,
        val pickup:       String?,
        val destination:  String?,
        val fareEstimate: Int?,
        val orderNumber:  String?,
        val shortOrigin:  String?,
        val pickupTime:   String?,
        val pickupLat:    Double?,
        val pickupLng:    Double?,
        val groupCode:    String?
    )

    /**
     * The blocking network call runs on the IO dispatcher. Any exception, non-2xx status, missing
     * body or false "ok" gives null instead of throwing.
     */
    suspend fun parse(text: String): ParseResult? = withContext(Dispatchers.IO) {
        try {
            val bodyJson = JSONObject().apply {
                put("text", text.take(500))
            }
            val request = Request.Builder()
                .url(PARSE_URL)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-App-Version", "1.4.0")
                .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            // The response is closed here because the body is not read on this path.
            if (!response.isSuccessful) { response.close(); return@withContext null }
            val raw  = response.body?.string() ?: return@withContext null
            val wrap = JSONObject(raw)
            if (!wrap.optBoolean("ok")) return@withContext null
            val j = wrap.getJSONObject("result")
            ParseResult(
                category     = j.optString("category", "RAW"),
                confidence   = j.optDouble("confidence", 0.5).toFloat(),
                pickup       = j.optStringOrNull("pickup"),
                destination  = j.optStringOrNull("destination"),
                fareEstimate = j.optInt("fareEstimate", -1).takeIf { it > 0 },
                orderNumber  = j.optStringOrNull("orderNumber"),
                shortOrigin  = j.optStringOrNull("shortOrigin"),
                pickupTime   = j.optStringOrNull("pickupTime"),
                pickupLat    = j.optDoubleOrNull("pickupLat"),
                pickupLng    = j.optDoubleOrNull("pickupLng"),
                groupCode    = j.optStringOrNull("groupCode")
            )
        } catch (_: Exception) { null }
    }

    // 空白或字面 "null" 視為沒有值
    private fun JSONObject.optStringOrNull(key: String): String? {
        val s = optString(key)
        return if (!s.isBlank() && s != "null") s else null
    }

    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        // isNull is true for a missing key or a JSON null. A non-numeric value becomes NaN, which
        // also gives null.
        if (isNull(key)) return null
        val v = optDouble(key, Double.NaN)
        return if (!v.isNaN()) v else null
    }
}
