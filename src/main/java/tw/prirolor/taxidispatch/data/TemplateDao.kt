/*
 * Room access to the templates table, where observeAll emits the default template first, then the
 * rest in id order, and emits again after each table change. Making a template the default takes
 * two calls with the same id, clearDefault then setDefault. Insert replaces any row that already
 * has the same id.
 */
package tw.prirolor.taxidispatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TemplateDao {

    @Query("SELECT * FROM templates ORDER BY isDefault DESC, id ASC")
    fun observeAll(): Flow<List<Template>>

    @Query("SELECT * FROM templates WHERE id = :id")
    suspend fun getById(id: Long): Template?

    @Query("SELECT * FROM templates WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefault(): Template?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(template: Template): Long

    @Update
    suspend fun update(template: Template)

    @Query("DELETE FROM templates WHERE id = :id")
    suspend fun delete(id: Long)

    // Clears the default flag on every template except the given one
    @Query("UPDATE templates SET isDefault = 0 WHERE id != :id")
    suspend fun clearDefault(id: Long)

    /**
     * Calling this without clearDefault can leave several rows with isDefault = 1, and getDefault
     * then returns just one of them.
     */
    @Query("UPDATE templates SET isDefault = 1 WHERE id = :id")
    suspend fun setDefault(id: Long)
}
