package tw.prirolor.taxidispatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 個別群組的訊息模板,key 用群組名稱 */
@Entity(tableName = "group_templates")
data class GroupTemplate(
    @PrimaryKey val groupName: String,
    val template: String,
)
