package tw.prirolor.taxidispatch.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class GroupTemplateDao_Impl(
  private val __db: RoomDatabase,
) : GroupTemplateDao {
  private val __insertAdapterOfGroupTemplate: EntityInsertAdapter<GroupTemplate> = object :
      EntityInsertAdapter<GroupTemplate>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `group_templates` (`groupName`,`template`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupTemplate) {
      statement.bindText(1, entity.groupName)
      statement.bindText(2, entity.template)
    }
  }

  public override suspend fun upsert(template: GroupTemplate): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfGroupTemplate.insert(_connection, template)
  }

  public override fun observeAll(): Flow<List<GroupTemplate>> {
    val _sql: String = "SELECT * FROM group_templates ORDER BY groupName"
    return createFlow(__db, false, arrayOf("group_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfTemplate: Int = getColumnIndexOrThrow(_stmt, "template")
        val _result: MutableList<GroupTemplate> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupTemplate
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpTemplate: String
          _tmpTemplate = _stmt.getText(_columnIndexOfTemplate)
          _item = GroupTemplate(_tmpGroupName,_tmpTemplate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForGroup(groupName: String): GroupTemplate? {
    val _sql: String = "SELECT * FROM group_templates WHERE groupName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupName)
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfTemplate: Int = getColumnIndexOrThrow(_stmt, "template")
        val _result: GroupTemplate?
        if (_stmt.step()) {
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpTemplate: String
          _tmpTemplate = _stmt.getText(_columnIndexOfTemplate)
          _result = GroupTemplate(_tmpGroupName,_tmpTemplate)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(groupName: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM group_templates WHERE groupName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
