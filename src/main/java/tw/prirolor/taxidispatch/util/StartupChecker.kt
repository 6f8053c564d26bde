package tw.prirolor.taxidispatch.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 啟動檢查：向派單伺服器讀取版本設定（version.php，與 parse.php 同一台伺服器）。
 */
object StartupChecker {

    private const val APP_VERSION = "1.4.0"

    /** 伺服器位址；Java 系統屬性 `taxidispatch.server` 可指向其他主機（測試、本機 stand-in）。 */
    fun serverUrl(): String = System.getProperty("taxidispatch.server") ?: "https://dispatch.example"

    enum class Status { OK, HAS_UPDATE, FORCE_UPDATE, DISABLED }

    data class VersionConfig(
        val enabled: Boolean = true,
        val message: String = "",
        val minVersion: String = "",
        val latestVersion: String = "",
        val apkUrl: String = "",
        val notes: String = "",
    )

    data class CheckResult(val status: Status, val config: VersionConfig)

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 檢查失敗（連線、狀態碼、JSON）一律回傳 OK，不擋使用者。 */
    suspend fun check(): CheckResult = withContext(Dispatchers.IO) {
        val config = try {
            val request = Request.Builder()
                .url(serverUrl() + "/version.php")
                .addHeader("X-App-Version", APP_VERSION)
                .build()
            client.newCall(request).execute().use { response ->
                val wrap = JSONObject(response.body?.string().orEmpty())
                if (!response.isSuccessful || !wrap.optBoolean("ok")) null
                else wrap.getJSONObject("result").let { j ->
                    VersionConfig(
                        enabled       = j.optBoolean("enabled", true),
                        message       = j.optString("message"),
                        minVersion    = j.optString("minVersion"),
                        latestVersion = j.optString("latestVersion"),
                        apkUrl        = j.optString("apkUrl"),
                        notes         = j.optString("notes"),
                    )
                }
            }
        } catch (_: Exception) { null }
            ?: return@withContext CheckResult(Status.OK, VersionConfig())

        val status = when {
            !config.enabled -> Status.DISABLED
            compareVersions(APP_VERSION, config.minVersion) < 0 -> Status.FORCE_UPDATE
            compareVersions(APP_VERSION, config.latestVersion) < 0 -> Status.HAS_UPDATE
            else -> Status.OK
        }
        CheckResult(status, config)
    }

    /** 逐段比較數字（"1.10.0" > "1.9.0"）；缺少或非數字的段視為 0。 */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val diff = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
