/*
 * Room entity for the templates table; id 0 lets Room assign the key on insert.
 */
package tw.prirolor.taxidispatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "templates")
data class Template(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val template: String,
    val isDefault: Boolean = false
)
