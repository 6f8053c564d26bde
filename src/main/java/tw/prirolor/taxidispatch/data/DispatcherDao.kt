package tw.prirolor.taxidispatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DispatcherDao {

    @Query("SELECT name FROM dispatchers ORDER BY name")
    suspend fun getAllNames(): List<String>

    /** A name already in the table is left as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(dispatcher: Dispatcher)

    @Query("DELETE FROM dispatchers WHERE name = :name")
    suspend fun delete(name: String)
}
