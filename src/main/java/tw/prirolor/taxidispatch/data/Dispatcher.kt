package tw.prirolor.taxidispatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 派單員姓名（不含括號/分機號）；LocalClassifier 依此判定派單員發話。 */
@Entity(tableName = "dispatchers")
data class Dispatcher(
    @PrimaryKey val name: String,
)
