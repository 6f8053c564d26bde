package tw.prirolor.taxidispatch.data

/**
 * Stored verbatim in messageType. The DAO compares against the literal 'SUCCESS_RECORD', so
 * changing that value breaks counts, sums and updateCompleted.
 */
object MessageType {
    /** 從 LINE 通知擷取到尚未分類的訊息。 */
    const val RAW = "RAW"
    /** 接單訊息（[ASSIGN] / [GOOGLE] / 新到客... 系統派單）。值得解析欄位。 */
    const val ASSIGNMENT = "ASSIGNMENT"
    /** [PATCH] 訊息 — 同 orderNumber 的追查/還原/取消/司機示意。 */
    const val PATCH_ORDER = "PATCH_ORDER"
    /** 公告 / 系統維護等資訊型訊息。 */
    const val INFO_BULLETIN = "INFO_BULLETIN"
    /** 司機回應訊息（"可接"/"請接"/"已回"）。 */
    const val DRIVER_REPLY = "DRIVER_REPLY"
    /**
     * 司機「成功記錄」— 從類似「`/20260908-02-司機A 車資A500 里程30 現金P2000`」
     * 的訊息 parse 出來的已完成跑單紀錄。
     */
    const val SUCCESS_RECORD = "SUCCESS_RECORD"
    /**
     * 訊息辨識為「**聊廢話 / 噪音**」 — 沒有 [ASSIGN] / [GOOGLE] / [PATCH] 等派單標記，
     * 也不是接單 / 跑單字眼。
     */
    const val CHATTER = "CHATTER"
}
