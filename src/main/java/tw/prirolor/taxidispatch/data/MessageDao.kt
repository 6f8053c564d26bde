/*
 * Room data access for the messages table: insert returns a generated id, which the update queries
 * use to write parsed fields, change status or mark a trip completed. countCompleted and sumFare
 * aggregate SUCCESS_RECORD rows by receivedAt window, and the delete queries prune by age.
 */
package tw.prirolor.taxidispatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * Returns the new rowid; because id defaults to 0 with autoGenerate, Room assigns it.
     */
    @Insert
    suspend fun insert(message: Message): Long

    /** 即時訂閱最新 [limit] 則訊息，新到舊。 */
    @Query("SELECT * FROM messages ORDER BY receivedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<Message>>

    /**
     * One-shot snapshot of the query that observeRecent streams; rows sharing a receivedAt come
     * back in no guaranteed order.
     */
    @Query("SELECT * FROM messages ORDER BY receivedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 100): List<Message>

    /** 依 id 取單筆。 */
    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): Message?

    /** 更新該則訊息的狀態（taken / completed / cancelled / expired …）。 */
    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    /**
     * 一次更新解析後的所有欄位（包含訊息種類 [type]）。
     */
    @Query(
        """UPDATE messages
           SET messageType = :type,
               pickup = :pickup,
               destination = :destination,
               fareEstimate = :fareEstimate,
               orderNumber = :orderNumber,
               mentionedDriver = :mentionedDriver,
               shortOrigin = :shortOrigin,
               pickupTime = :pickupTime,
               pickupLat = :pickupLat,
               pickupLng = :pickupLng,
               groupCode = :groupCode
           WHERE id = :id"""
    )
    /**
     * Overwrites every listed column, so passing null clears a value; status and the
     * success-record columns stay untouched, and an unknown id changes nothing.
     */
    suspend fun updateParsedFields(
        id: Long,
        type: String,
        pickup: String?,
        destination: String?,
        fareEstimate: Int?,
        orderNumber: String?,
        mentionedDriver: String?,
        shortOrigin: String?,
        pickupTime: String?,
        pickupLat: Double?,
        pickupLng: Double?,
        groupCode: String?,
    )

    /**
     * 把里程/實際車資/預估現金 寫進該則訂單的同 row，
     * 並把訂單狀態改 [MessageStatus.COMPLETED]、種類改 [MessageType.SUCCESS_RECORD]。
     */
    @Query(
        """UPDATE messages
           SET messageType = 'SUCCESS_RECORD',
               status = 'completed',
               distanceKm = :distanceKm,
               fareAmount = :fareAmount,
               paymentNote = :paymentNote
           WHERE id = :id"""
    )
    /**
     * The literals must equal MessageType.SUCCESS_RECORD and MessageStatus.COMPLETED, since
     * countCompleted and sumFare filter on that same string.
     */
    suspend fun updateCompleted(
        id: Long,
        distanceKm: Double?,
        fareAmount: Int?,
        paymentNote: String?,
    )

    /**
     * 區間 [startMs, endMs) 聚合：
     *  - 跑單數 = 區間內 SUCCESS_RECORD 筆數
     *  - 總車資 = SUM(fareAmount) （司機自評）
     */
    @Query(
        """SELECT COUNT(*) FROM messages
           WHERE messageType = 'SUCCESS_RECORD'
             AND receivedAt >= :startMs AND receivedAt < :endMs"""
    )
    /**
     * Half-open window: with startMs 1000 and endMs 2000, a row at 1000 counts but one at 2000
     * falls into the next window.
     */
    suspend fun countCompleted(startMs: Long, endMs: Long): Int

    @Query(
        """SELECT COALESCE(SUM(fareAmount), 0) FROM messages
           WHERE messageType = 'SUCCESS_RECORD'
             AND receivedAt >= :startMs AND receivedAt < :endMs"""
    )
    /**
     * SUM skips null fareAmount; COALESCE turns an empty window's NULL into 0.
     */
    suspend fun sumFare(startMs: Long, endMs: Long): Int

    /**
     * 刪除指定種類中早於 [beforeMs] 的舊訊息，回傳刪除筆數。
     */
    @Query("DELETE FROM messages WHERE messageType = :type AND receivedAt < :beforeMs")
    suspend fun deleteOlderThan(type: String, beforeMs: Long): Int

    /**
     * Ignores messageType, so it also deletes SUCCESS_RECORD rows and lowers later counts and
     * totals for that range.
     */
    @Query("DELETE FROM messages WHERE receivedAt < :beforeMs")
    suspend fun deleteAllOlderThan(beforeMs: Long): Int
}
