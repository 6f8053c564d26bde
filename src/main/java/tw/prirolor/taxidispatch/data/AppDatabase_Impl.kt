package tw.prirolor.taxidispatch.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Written by hand in the style Room's processor generates (the build runs no Room processor): it
 * creates the tables of [Message] and [Dispatcher] and hands out the DAO implementations.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _dispatcherDao: Lazy<DispatcherDao> = lazy {
    DispatcherDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(CREATE_MESSAGES)
        connection.execSQL(CREATE_DISPATCHERS)
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `dispatchers`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Version 1 is the only schema, and createAllTables writes it exactly.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "dispatchers")
  }

  public override fun clearAllTables() {
    super.performClear(false, "messages", "dispatchers")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DispatcherDao::class, DispatcherDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun dispatcherDao(): DispatcherDao = _dispatcherDao.value

  private companion object {
    const val IDENTITY_HASH: String = "6f1c2a9e4b7d3f05a8e1c9b2d4f60713"

    const val CREATE_MESSAGES: String =
        "CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupName` TEXT NOT NULL, `senderName` TEXT, `rawText` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `messageType` TEXT NOT NULL, `pickup` TEXT, `destination` TEXT, `fareEstimate` INTEGER, `orderNumber` TEXT, `mentionedDriver` TEXT, `status` TEXT NOT NULL, `rawNotificationJson` TEXT, `shortOrigin` TEXT, `pickupTime` TEXT, `pickupLat` REAL, `pickupLng` REAL, `groupCode` TEXT, `distanceKm` REAL, `fareAmount` INTEGER, `paymentNote` TEXT)"

    const val CREATE_DISPATCHERS: String =
        "CREATE TABLE IF NOT EXISTS `dispatchers` (`name` TEXT NOT NULL, PRIMARY KEY(`name`))"
  }
}
