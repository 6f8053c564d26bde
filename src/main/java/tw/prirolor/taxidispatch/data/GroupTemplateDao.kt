/*
 * Room access for per-group message templates keyed by group name: writes replace any row with the
 * same name, and observeAll emits the whole list, sorted by name, again after each change to the
 * table.
 */
package tw.prirolor.taxidispatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupTemplateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(template: GroupTemplate)

    @Query("SELECT * FROM group_templates ORDER BY groupName")
    fun observeAll(): Flow<List<GroupTemplate>>

    /**
     * Returns null when no row has exactly this group name.
     */
    @Query("SELECT * FROM group_templates WHERE groupName = :groupName LIMIT 1")
    suspend fun getForGroup(groupName: String): GroupTemplate?

    @Query("DELETE FROM group_templates WHERE groupName = :groupName")
    suspend fun delete(groupName: String)
}
