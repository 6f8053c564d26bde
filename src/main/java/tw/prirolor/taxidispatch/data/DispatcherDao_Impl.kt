package tw.prirolor.taxidispatch.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements DispatcherDao over the `dispatchers` table, written by hand in Room's generated style
 * (the build runs no Room processor).
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class DispatcherDao_Impl(
  private val __db: RoomDatabase,
) : DispatcherDao {
  private val __insertAdapterOfDispatcher: EntityInsertAdapter<Dispatcher> = object :
      EntityInsertAdapter<Dispatcher>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `dispatchers` (`name`) VALUES (?)"

    protected override fun bind(statement: SQLiteStatement, entity: Dispatcher) {
      statement.bindText(1, entity.name)
    }
  }

  public override suspend fun getAllNames(): List<String> {
    val _sql: String = "SELECT name FROM dispatchers ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(dispatcher: Dispatcher): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfDispatcher.insert(_connection, dispatcher)
  }

  public override suspend fun delete(name: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM dispatchers WHERE name = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, name)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
