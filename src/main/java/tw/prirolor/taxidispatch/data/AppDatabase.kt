package tw.prirolor.taxidispatch.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's database: one instance per process, opened by [getInstance]. */
@Database(entities = [Message::class, Dispatcher::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun messageDao(): MessageDao

    abstract fun dispatcherDao(): DispatcherDao

    companion object {
        private const val DB_NAME = "taxi_dispatch.db"

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                    .build().also { instance = it }
            }
    }
}
