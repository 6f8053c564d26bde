package tw.prirolor.taxidispatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 一則從 LINE 監聽擷取到的訊息實體。
 *
 * 一般訊息會儲存「完整原文」於 [rawText]。
 */
@Entity(tableName = "messages")
data class Message(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** 發送者所屬群組名稱（例：「抓單控04/08/12」）。 */
    val groupName: String,
    /** 發送者暱稱（若解析得到）。 */
    val senderName: String?,
    /** 完整原文，保留換行與表情符號。 */
    val rawText: String,
    /** 接收時間（epoch millis）。 */
    val receivedAt: Long,
    /** 訊息種類，參考 [MessageType]。預設 RAW。 */
    val messageType: String = MessageType.RAW,
    // ---- 解析後欄位（可為 null：不見得每則訊息都能解）----
    val pickup: String? = null,          // 上車地點
    val destination: String? = null,     // 目的地
    val fareEstimate: Int? = null,       // 預估車資（TWD）
    val orderNumber: String? = null,     // 訂單編號
    /** 訊息中提及的司機名稱/代號。 */
    val mentionedDriver: String? = null,
    /** 訊息狀態：new / taken / skipped / cancelled / completed …，參考 [MessageStatus]。 */
    val status: String = MessageStatus.NEW,
    /** 來源通知的原始 extras（JSON）。 */
    val rawNotificationJson: String? = null,
    /**
     * 簡化起點名稱（"` ( 正OO沖繩店 )` "/"`忠孝新生站`"/"`[HOTEL] 愛恩/典華`"）。
     */
    val shortOrigin: String? = null,
    /**
     * 預約接單時間（"`10:30 ` 預約接單"），沒有時為 null。
     * 顯示用字串（"10:30"），不存時刻 timestamp。
     */
    val pickupTime: String? = null,
    /**
     * 上車位置緯度 — 從「`[GOOGLE] google.com/maps/place/jlat=25.048832,jlong=121.531841/...`」
     * 直接抽出。
     */
    val pickupLat: Double? = null,
    val pickupLng: Double? = null,
    /**
     * 群組縮寫（"`抓單控03/04/08/12`" 簡化為 "03/04/08/12"）。
     * 沒有的群組為 null。
     */
    val groupCode: String? = null,

    // ---- 成功記錄（SUCCESS_RECORD）專用欄位 ----
    /** 司機實際跑的里程（km）。非 SUCCESS_RECORD 為 null。 */
    val distanceKm: Double? = null,
    /** 司機「自評的實際車資」— 月總收入聚合用此金額。 */
    val fareAmount: Int? = null,
    /** 司機「現金預估」等選填補充資訊。 */
    val paymentNote: String? = null,
)
