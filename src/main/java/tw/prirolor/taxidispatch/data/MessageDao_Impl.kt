/*
 * Reads and writes rows of the SQLite messages table through a Room database and maps each row to
 * and from a 21-field Message. Inserts go through one shared insert adapter that binds every
 * column. Reads prepare a statement, look up column positions by name, and build one Message per
 * result row. observeRecent wraps the same query in a Flow that runs again whenever the messages
 * table changes. The other methods run aggregate queries, updates and deletes, and only the
 * RoomDatabase and the insert adapter are held between calls. Rows that updateCompleted marks as
 * completed are the only rows that sumFare and countCompleted count.
 */
package tw.prirolor.taxidispatch.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements MessageDao on the given RoomDatabase. Each query, update and delete method prepares
 * its own statement and closes it in a finally block, so a statement is released even when binding
 * or reading throws.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  private val __db: RoomDatabase,
) : MessageDao {
  /**
   * The insert statement and its binding rules, created once and reused by every insert call; it
   * keeps no per-call state.
   */
  private val __insertAdapterOfMessage: EntityInsertAdapter<Message> = object :
      EntityInsertAdapter<Message>() {
    // The order of the column list fixes the bind indices 1 to 21 used in bind below. nullif(?, 0)
    // turns an id of 0 into NULL, so the database picks the key for a new row, while a nonzero id
    // is written as given. OR REPLACE deletes and replaces a row that clashes on a uniqueness
    // constraint instead of failing the insert.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `messages` (`id`,`groupName`,`senderName`,`rawText`,`receivedAt`,`messageType`,`pickup`,`destination`,`fareEstimate`,`orderNumber`,`mentionedDriver`,`status`,`rawNotificationJson`,`shortOrigin`,`pickupTime`,`pickupLat`,`pickupLng`,`groupCode`,`distanceKm`,`fareAmount`,`paymentNote`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the Message fields by position in the same order as the column list. A null field
    // binds NULL, Int fields are widened to Long and Double fields bind as REAL; for example,
    // fareEstimate 350 binds as 350L at index 9.
    protected override fun bind(statement: SQLiteStatement, entity: Message) {
      // The id is bound even when it is 0, because the nullif in the SQL decides whether the
      // database assigns a new key.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.groupName)
      val _tmpSenderName: String? = entity.senderName
      if (_tmpSenderName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpSenderName)
      }
      statement.bindText(4, entity.rawText)
      statement.bindLong(5, entity.receivedAt)
      statement.bindText(6, entity.messageType)
      val _tmpPickup: String? = entity.pickup
      if (_tmpPickup == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpPickup)
      }
      val _tmpDestination: String? = entity.destination
      if (_tmpDestination == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpDestination)
      }
      // Int? is widened with toLong for binding, and reads turn it back with toInt.
      val _tmpFareEstimate: Int? = entity.fareEstimate
      if (_tmpFareEstimate == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpFareEstimate.toLong())
      }
      val _tmpOrderNumber: String? = entity.orderNumber
      if (_tmpOrderNumber == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpOrderNumber)
      }
      val _tmpMentionedDriver: String? = entity.mentionedDriver
      if (_tmpMentionedDriver == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpMentionedDriver)
      }
      statement.bindText(12, entity.status)
      val _tmpRawNotificationJson: String? = entity.rawNotificationJson
      if (_tmpRawNotificationJson == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpRawNotificationJson)
      }
      val _tmpShortOrigin: String? = entity.shortOrigin
      if (_tmpShortOrigin == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpShortOrigin)
      }
      val _tmpPickupTime: String? = entity.pickupTime
      if (_tmpPickupTime == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpPickupTime)
      }
      // The coordinates bind as doubles, so a missing coordinate stays NULL and does not become
      // 0.0.
      val _tmpPickupLat: Double? = entity.pickupLat
      if (_tmpPickupLat == null) {
        statement.bindNull(16)
      } else {
        statement.bindDouble(16, _tmpPickupLat)
      }
      val _tmpPickupLng: Double? = entity.pickupLng
      if (_tmpPickupLng == null) {
        statement.bindNull(17)
      } else {
        statement.bindDouble(17, _tmpPickupLng)
      }
      val _tmpGroupCode: String? = entity.groupCode
      if (_tmpGroupCode == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpGroupCode)
      }
      val _tmpDistanceKm: Double? = entity.distanceKm
      if (_tmpDistanceKm == null) {
        statement.bindNull(19)
      } else {
        statement.bindDouble(19, _tmpDistanceKm)
      }
      val _tmpFareAmount: Int? = entity.fareAmount
      if (_tmpFareAmount == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpFareAmount.toLong())
      }
      val _tmpPaymentNote: String? = entity.paymentNote
      if (_tmpPaymentNote == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpPaymentNote)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction and returns the rowid of the
   * written row. A Message with id 0 gets a fresh id back; a Message with id 42 replaces any
   * clashing row and returns 42.
   */
  public override suspend fun insert(message: Message): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessage.insertAndReturnId(_connection, message)
  }

  /**
   * Returns a Flow of the newest rows, ordered by receivedAt from newest to oldest. createFlow
   * watches the messages table and runs the query again after each change to it, so every emission
   * is a freshly built list that reflects inserts, updates and deletes made through the same
   * database.
   */
  public override fun observeRecent(limit: Int): Flow<List<Message>> {
    val _sql: String = "SELECT * FROM messages ORDER BY receivedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // With a limit of 0 the list is empty; SQLite treats a negative LIMIT as no upper bound,
        // so -1 returns every row.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved once per run by name instead of per row. SELECT *
        // therefore works whatever the table's column order is, and a missing column throws before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfPickup: Int = getColumnIndexOrThrow(_stmt, "pickup")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfFareEstimate: Int = getColumnIndexOrThrow(_stmt, "fareEstimate")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfMentionedDriver: Int = getColumnIndexOrThrow(_stmt, "mentionedDriver")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRawNotificationJson: Int = getColumnIndexOrThrow(_stmt, "rawNotificationJson")
        val _columnIndexOfShortOrigin: Int = getColumnIndexOrThrow(_stmt, "shortOrigin")
        val _columnIndexOfPickupTime: Int = getColumnIndexOrThrow(_stmt, "pickupTime")
        val _columnIndexOfPickupLat: Int = getColumnIndexOrThrow(_stmt, "pickupLat")
        val _columnIndexOfPickupLng: Int = getColumnIndexOrThrow(_stmt, "pickupLng")
        val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "groupCode")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distanceKm")
        val _columnIndexOfFareAmount: Int = getColumnIndexOrThrow(_stmt, "fareAmount")
        val _columnIndexOfPaymentNote: Int = getColumnIndexOrThrow(_stmt, "paymentNote")
        val _result: MutableList<Message> = mutableListOf()
        // step advances one row at a time and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: Message
          val _tmpId: Long
          // The id, groupName, rawText, receivedAt, messageType and status columns are read
          // without a NULL check, because their Message fields are non-null.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          // Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null and is
          // never read as a typed default value.
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpPickup: String?
          if (_stmt.isNull(_columnIndexOfPickup)) {
            _tmpPickup = null
          } else {
            _tmpPickup = _stmt.getText(_columnIndexOfPickup)
          }
          val _tmpDestination: String?
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _tmpDestination = null
          } else {
            _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          }
          // The integer is read as Long and narrowed with toInt, the reverse of the widening in
          // bind.
          val _tmpFareEstimate: Int?
          if (_stmt.isNull(_columnIndexOfFareEstimate)) {
            _tmpFareEstimate = null
          } else {
            _tmpFareEstimate = _stmt.getLong(_columnIndexOfFareEstimate).toInt()
          }
          val _tmpOrderNumber: String?
          if (_stmt.isNull(_columnIndexOfOrderNumber)) {
            _tmpOrderNumber = null
          } else {
            _tmpOrderNumber = _stmt.getText(_columnIndexOfOrderNumber)
          }
          val _tmpMentionedDriver: String?
          if (_stmt.isNull(_columnIndexOfMentionedDriver)) {
            _tmpMentionedDriver = null
          } else {
            _tmpMentionedDriver = _stmt.getText(_columnIndexOfMentionedDriver)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRawNotificationJson: String?
          if (_stmt.isNull(_columnIndexOfRawNotificationJson)) {
            _tmpRawNotificationJson = null
          } else {
            _tmpRawNotificationJson = _stmt.getText(_columnIndexOfRawNotificationJson)
          }
          val _tmpShortOrigin: String?
          if (_stmt.isNull(_columnIndexOfShortOrigin)) {
            _tmpShortOrigin = null
          } else {
            _tmpShortOrigin = _stmt.getText(_columnIndexOfShortOrigin)
          }
          val _tmpPickupTime: String?
          if (_stmt.isNull(_columnIndexOfPickupTime)) {
            _tmpPickupTime = null
          } else {
            _tmpPickupTime = _stmt.getText(_columnIndexOfPickupTime)
          }
          // The coordinates come back as doubles, with NULL kept as null.
          val _tmpPickupLat: Double?
          if (_stmt.isNull(_columnIndexOfPickupLat)) {
            _tmpPickupLat = null
          } else {
            _tmpPickupLat = _stmt.getDouble(_columnIndexOfPickupLat)
          }
          val _tmpPickupLng: Double?
          if (_stmt.isNull(_columnIndexOfPickupLng)) {
            _tmpPickupLng = null
          } else {
            _tmpPickupLng = _stmt.getDouble(_columnIndexOfPickupLng)
          }
          val _tmpGroupCode: String?
          if (_stmt.isNull(_columnIndexOfGroupCode)) {
            _tmpGroupCode = null
          } else {
            _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
          }
          val _tmpDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDistanceKm)) {
            _tmpDistanceKm = null
          } else {
            _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm)
          }
          val _tmpFareAmount: Int?
          if (_stmt.isNull(_columnIndexOfFareAmount)) {
            _tmpFareAmount = null
          } else {
            _tmpFareAmount = _stmt.getLong(_columnIndexOfFareAmount).toInt()
          }
          val _tmpPaymentNote: String?
          if (_stmt.isNull(_columnIndexOfPaymentNote)) {
            _tmpPaymentNote = null
          } else {
            _tmpPaymentNote = _stmt.getText(_columnIndexOfPaymentNote)
          }
          // The arguments are positional and must follow the Message constructor's parameter
          // order. Reordering parameters of the same type, such as pickup and destination, would
          // still compile but would swap the values.
          _item = Message(_tmpId,_tmpGroupName,_tmpSenderName,_tmpRawText,_tmpReceivedAt,_tmpMessageType,_tmpPickup,_tmpDestination,_tmpFareEstimate,_tmpOrderNumber,_tmpMentionedDriver,_tmpStatus,_tmpRawNotificationJson,_tmpShortOrigin,_tmpPickupTime,_tmpPickupLat,_tmpPickupLng,_tmpGroupCode,_tmpDistanceKm,_tmpFareAmount,_tmpPaymentNote)
          _result.add(_item)
        }
        // When there are no rows, the Flow emits an empty list and not null.
        _result
      } finally {
        // Closing in finally frees the statement on both normal and failed runs, before the next
        // invalidation starts a new run.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same newest-first query as observeRecent once, on a read-only connection without a
   * transaction, and returns a single snapshot list that does not update later.
   */
  public override suspend fun getRecent(limit: Int): List<Message> {
    val _sql: String = "SELECT * FROM messages ORDER BY receivedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit follows the same rules as in observeRecent: 0 gives an empty list and a
        // negative value gives no bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name for this statement, just as in observeRecent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfPickup: Int = getColumnIndexOrThrow(_stmt, "pickup")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfFareEstimate: Int = getColumnIndexOrThrow(_stmt, "fareEstimate")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfMentionedDriver: Int = getColumnIndexOrThrow(_stmt, "mentionedDriver")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRawNotificationJson: Int = getColumnIndexOrThrow(_stmt, "rawNotificationJson")
        val _columnIndexOfShortOrigin: Int = getColumnIndexOrThrow(_stmt, "shortOrigin")
        val _columnIndexOfPickupTime: Int = getColumnIndexOrThrow(_stmt, "pickupTime")
        val _columnIndexOfPickupLat: Int = getColumnIndexOrThrow(_stmt, "pickupLat")
        val _columnIndexOfPickupLng: Int = getColumnIndexOrThrow(_stmt, "pickupLng")
        val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "groupCode")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distanceKm")
        val _columnIndexOfFareAmount: Int = getColumnIndexOrThrow(_stmt, "fareAmount")
        val _columnIndexOfPaymentNote: Int = getColumnIndexOrThrow(_stmt, "paymentNote")
        val _result: MutableList<Message> = mutableListOf()
        while (_stmt.step()) {
          val _item: Message
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpPickup: String?
          if (_stmt.isNull(_columnIndexOfPickup)) {
            _tmpPickup = null
          } else {
            _tmpPickup = _stmt.getText(_columnIndexOfPickup)
          }
          val _tmpDestination: String?
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _tmpDestination = null
          } else {
            _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          }
          val _tmpFareEstimate: Int?
          if (_stmt.isNull(_columnIndexOfFareEstimate)) {
            _tmpFareEstimate = null
          } else {
            _tmpFareEstimate = _stmt.getLong(_columnIndexOfFareEstimate).toInt()
          }
          val _tmpOrderNumber: String?
          if (_stmt.isNull(_columnIndexOfOrderNumber)) {
            _tmpOrderNumber = null
          } else {
            _tmpOrderNumber = _stmt.getText(_columnIndexOfOrderNumber)
          }
          val _tmpMentionedDriver: String?
          if (_stmt.isNull(_columnIndexOfMentionedDriver)) {
            _tmpMentionedDriver = null
          } else {
            _tmpMentionedDriver = _stmt.getText(_columnIndexOfMentionedDriver)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRawNotificationJson: String?
          if (_stmt.isNull(_columnIndexOfRawNotificationJson)) {
            _tmpRawNotificationJson = null
          } else {
            _tmpRawNotificationJson = _stmt.getText(_columnIndexOfRawNotificationJson)
          }
          val _tmpShortOrigin: String?
          if (_stmt.isNull(_columnIndexOfShortOrigin)) {
            _tmpShortOrigin = null
          } else {
            _tmpShortOrigin = _stmt.getText(_columnIndexOfShortOrigin)
          }
          val _tmpPickupTime: String?
          if (_stmt.isNull(_columnIndexOfPickupTime)) {
            _tmpPickupTime = null
          } else {
            _tmpPickupTime = _stmt.getText(_columnIndexOfPickupTime)
          }
          val _tmpPickupLat: Double?
          if (_stmt.isNull(_columnIndexOfPickupLat)) {
            _tmpPickupLat = null
          } else {
            _tmpPickupLat = _stmt.getDouble(_columnIndexOfPickupLat)
          }
          val _tmpPickupLng: Double?
          if (_stmt.isNull(_columnIndexOfPickupLng)) {
            _tmpPickupLng = null
          } else {
            _tmpPickupLng = _stmt.getDouble(_columnIndexOfPickupLng)
          }
          val _tmpGroupCode: String?
          if (_stmt.isNull(_columnIndexOfGroupCode)) {
            _tmpGroupCode = null
          } else {
            _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
          }
          val _tmpDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDistanceKm)) {
            _tmpDistanceKm = null
          } else {
            _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm)
          }
          val _tmpFareAmount: Int?
          if (_stmt.isNull(_columnIndexOfFareAmount)) {
            _tmpFareAmount = null
          } else {
            _tmpFareAmount = _stmt.getLong(_columnIndexOfFareAmount).toInt()
          }
          val _tmpPaymentNote: String?
          if (_stmt.isNull(_columnIndexOfPaymentNote)) {
            _tmpPaymentNote = null
          } else {
            _tmpPaymentNote = _stmt.getText(_columnIndexOfPaymentNote)
          }
          // The constructor call must keep the same argument order as the one in observeRecent.
          _item = Message(_tmpId,_tmpGroupName,_tmpSenderName,_tmpRawText,_tmpReceivedAt,_tmpMessageType,_tmpPickup,_tmpDestination,_tmpFareEstimate,_tmpOrderNumber,_tmpMentionedDriver,_tmpStatus,_tmpRawNotificationJson,_tmpShortOrigin,_tmpPickupTime,_tmpPickupLat,_tmpPickupLng,_tmpGroupCode,_tmpDistanceKm,_tmpFareAmount,_tmpPaymentNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id on a read-only connection. LIMIT 1 and a single step mean at most one
   * Message is built.
   */
  public override suspend fun getById(id: Long): Message? {
    val _sql: String = "SELECT * FROM messages WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfPickup: Int = getColumnIndexOrThrow(_stmt, "pickup")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfFareEstimate: Int = getColumnIndexOrThrow(_stmt, "fareEstimate")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfMentionedDriver: Int = getColumnIndexOrThrow(_stmt, "mentionedDriver")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRawNotificationJson: Int = getColumnIndexOrThrow(_stmt, "rawNotificationJson")
        val _columnIndexOfShortOrigin: Int = getColumnIndexOrThrow(_stmt, "shortOrigin")
        val _columnIndexOfPickupTime: Int = getColumnIndexOrThrow(_stmt, "pickupTime")
        val _columnIndexOfPickupLat: Int = getColumnIndexOrThrow(_stmt, "pickupLat")
        val _columnIndexOfPickupLng: Int = getColumnIndexOrThrow(_stmt, "pickupLng")
        val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "groupCode")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distanceKm")
        val _columnIndexOfFareAmount: Int = getColumnIndexOrThrow(_stmt, "fareAmount")
        val _columnIndexOfPaymentNote: Int = getColumnIndexOrThrow(_stmt, "paymentNote")
        val _result: Message?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpPickup: String?
          if (_stmt.isNull(_columnIndexOfPickup)) {
            _tmpPickup = null
          } else {
            _tmpPickup = _stmt.getText(_columnIndexOfPickup)
          }
          val _tmpDestination: String?
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _tmpDestination = null
          } else {
            _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          }
          val _tmpFareEstimate: Int?
          if (_stmt.isNull(_columnIndexOfFareEstimate)) {
            _tmpFareEstimate = null
          } else {
            _tmpFareEstimate = _stmt.getLong(_columnIndexOfFareEstimate).toInt()
          }
          val _tmpOrderNumber: String?
          if (_stmt.isNull(_columnIndexOfOrderNumber)) {
            _tmpOrderNumber = null
          } else {
            _tmpOrderNumber = _stmt.getText(_columnIndexOfOrderNumber)
          }
          val _tmpMentionedDriver: String?
          if (_stmt.isNull(_columnIndexOfMentionedDriver)) {
            _tmpMentionedDriver = null
          } else {
            _tmpMentionedDriver = _stmt.getText(_columnIndexOfMentionedDriver)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRawNotificationJson: String?
          if (_stmt.isNull(_columnIndexOfRawNotificationJson)) {
            _tmpRawNotificationJson = null
          } else {
            _tmpRawNotificationJson = _stmt.getText(_columnIndexOfRawNotificationJson)
          }
          val _tmpShortOrigin: String?
          if (_stmt.isNull(_columnIndexOfShortOrigin)) {
            _tmpShortOrigin = null
          } else {
            _tmpShortOrigin = _stmt.getText(_columnIndexOfShortOrigin)
          }
          val _tmpPickupTime: String?
          if (_stmt.isNull(_columnIndexOfPickupTime)) {
            _tmpPickupTime = null
          } else {
            _tmpPickupTime = _stmt.getText(_columnIndexOfPickupTime)
          }
          val _tmpPickupLat: Double?
          if (_stmt.isNull(_columnIndexOfPickupLat)) {
            _tmpPickupLat = null
          } else {
            _tmpPickupLat = _stmt.getDouble(_columnIndexOfPickupLat)
          }
          val _tmpPickupLng: Double?
          if (_stmt.isNull(_columnIndexOfPickupLng)) {
            _tmpPickupLng = null
          } else {
            _tmpPickupLng = _stmt.getDouble(_columnIndexOfPickupLng)
          }
          val _tmpGroupCode: String?
          if (_stmt.isNull(_columnIndexOfGroupCode)) {
            _tmpGroupCode = null
          } else {
            _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
          }
          val _tmpDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDistanceKm)) {
            _tmpDistanceKm = null
          } else {
            _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm)
          }
          val _tmpFareAmount: Int?
          if (_stmt.isNull(_columnIndexOfFareAmount)) {
            _tmpFareAmount = null
          } else {
            _tmpFareAmount = _stmt.getLong(_columnIndexOfFareAmount).toInt()
          }
          val _tmpPaymentNote: String?
          if (_stmt.isNull(_columnIndexOfPaymentNote)) {
            _tmpPaymentNote = null
          } else {
            _tmpPaymentNote = _stmt.getText(_columnIndexOfPaymentNote)
          }
          _result =
              Message(_tmpId,_tmpGroupName,_tmpSenderName,_tmpRawText,_tmpReceivedAt,_tmpMessageType,_tmpPickup,_tmpDestination,_tmpFareEstimate,_tmpOrderNumber,_tmpMentionedDriver,_tmpStatus,_tmpRawNotificationJson,_tmpShortOrigin,_tmpPickupTime,_tmpPickupLat,_tmpPickupLng,_tmpGroupCode,_tmpDistanceKm,_tmpFareAmount,_tmpPaymentNote)
        } else {
          // An id with no matching row, for example one removed by a delete method, gives null and
          // no exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up fareAmount over completed rows whose receivedAt lies in the inclusive range from
   * startMs to endMs. For example, completed rows in range with fares 300, NULL and 450 give 750.
   */
  public override suspend fun sumFare(startMs: Long, endMs: Long): Int {
    // SUM skips NULL fares and returns NULL when no row matches, and IFNULL turns that into 0.
    // BETWEEN includes both ends, so a row received exactly at endMs counts. The status must equal
    // the literal 'completed' that updateCompleted writes.
    val _sql: String = """
        |
        |        SELECT IFNULL(SUM(fareAmount), 0) FROM messages
        |        WHERE status = 'completed'
        |          AND receivedAt BETWEEN ? AND ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // startMs fills the first placeholder and endMs the second. If startMs is greater than
        // endMs, BETWEEN matches nothing and the result is 0.
        _stmt.bindLong(_argIndex, startMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMs)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The aggregate is read as Long and then toInt keeps only its low 32 bits, so a total
          // beyond the Int range does not come back unchanged.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // An aggregate query always produces one row, so this branch only sets a fallback value.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts completed rows in the same inclusive receivedAt range as sumFare, including rows whose
   * fareAmount is NULL. In the sumFare example the count is 3 while the sum is 750.
   */
  public override suspend fun countCompleted(startMs: Long, endMs: Long): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM messages
        |        WHERE status = 'completed'
        |          AND receivedAt BETWEEN ? AND ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMs)
        val _result: Int
        // COUNT(*) is never NULL and gives 0 when nothing matches.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status of one row inside a writable transaction. An unknown id changes nothing and
   * raises no error, and no row count is returned to tell the two cases apart.
   */
  public override suspend fun updateStatus(id: Long, status: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET status = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // step executes the UPDATE; an UPDATE returns no rows, so its return value is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites all eleven parsed columns of one row in a single transaction. A null argument
   * clears its column and does not leave it unchanged. The row's status, rawText, receivedAt and
   * completion columns are not touched.
   */
  public override suspend fun updateParsedFields(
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
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages SET
        |            messageType = ?,
        |            pickup = ?,
        |            destination = ?,
        |            fareEstimate = ?,
        |            orderNumber = ?,
        |            mentionedDriver = ?,
        |            shortOrigin = ?,
        |            pickupTime = ?,
        |            pickupLat = ?,
        |            pickupLng = ?,
        |            groupCode = ?
        |        WHERE id = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The bind indices follow the order of the SET list, with the id in the WHERE clause last at
      // 12, so adding a column means shifting the id index as well.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      if (pickup == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, pickup)
      }
      _argIndex = 3
      if (destination == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, destination)
      }
      _argIndex = 4
      if (fareEstimate == null) {
        _stmt.bindNull(_argIndex)
      } else {
        // fareEstimate is widened to Long in the same way as during insert.
        _stmt.bindLong(_argIndex, fareEstimate.toLong())
      }
      _argIndex = 5
      if (orderNumber == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, orderNumber)
      }
      _argIndex = 6
      if (mentionedDriver == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, mentionedDriver)
      }
      _argIndex = 7
      if (shortOrigin == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, shortOrigin)
      }
      _argIndex = 8
      if (pickupTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, pickupTime)
      }
      _argIndex = 9
      if (pickupLat == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, pickupLat)
      }
      _argIndex = 10
      if (pickupLng == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, pickupLng)
      }
      _argIndex = 11
      if (groupCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, groupCode)
      }
      _argIndex = 12
      _stmt.bindLong(_argIndex, id)
      // A missing id leaves the table unchanged without any error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks one row completed and stores its distance, fare and payment note, all in one
   * transaction. After this the row is counted by countCompleted when its receivedAt falls in the
   * range. A null fareAmount is stored as NULL, which sumFare skips.
   */
  public override suspend fun updateCompleted(
    id: Long,
    distanceKm: Double?,
    fareAmount: Int?,
    paymentNote: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages SET
        |            status = 'completed',
        |            distanceKm = ?,
        |            fareAmount = ?,
        |            paymentNote = ?
        |        WHERE id = ?
        |    
        """.trimMargin()
    // The literal 'completed' in the SQL has to match the status that sumFare and countCompleted
    // filter on.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (distanceKm == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, distanceKm)
      }
      _argIndex = 2
      if (fareAmount == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, fareAmount.toLong())
      }
      _argIndex = 3
      if (paymentNote == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, paymentNote)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes rows of one messageType received strictly before beforeMs and returns how many rows
   * were removed. A row received exactly at beforeMs is kept, and a type with no rows returns 0.
   */
  public override suspend fun deleteOlderThan(type: String, beforeMs: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE messageType = ? AND receivedAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindLong(_argIndex, beforeMs)
      _stmt.step()
      // The changed-row count is read on the same connection right after step, so it reflects this
      // DELETE and not an earlier statement.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes rows of every type received strictly before beforeMs and returns the number removed.
   * For example, with beforeMs 5000, rows at 4999 and 3000 are deleted and a row at 5000 is kept,
   * giving 2.
   */
  public override suspend fun deleteAllOlderThan(beforeMs: Long): Int = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE receivedAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, beforeMs)
      _stmt.step()
      // The count must be taken after step has run the DELETE and before the connection is used
      // for anything else.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that this DAO needs no type converters, since every Message field binds directly as
   * text, integer or real.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
