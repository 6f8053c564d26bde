/*
 * String constants for the Message status column; MessageDao.updateCompleted writes the literal
 * 'completed', so COMPLETED must keep that value.
 */
package tw.prirolor.taxidispatch.data

object MessageStatus {
    const val NEW = "new"            // 剛收到，待處理
    const val TAKEN = "taken"        // 司機標記「已接」
    const val SKIPPED = "skipped"    // 司機標記「跳過」
    const val CANCELLED = "cancelled"// 訂單已取消
    const val COMPLETED = "completed"// 司機已回報完成該趟
    const val PICKED_UP = "picked_up"// 司機已載到客人
    const val EXPIRED = "expired"    // 已過期
}
