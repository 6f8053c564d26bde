/*
 * Exercises the Room DAOs on the database that freshDatabase returns, which must equal what
 * AppDatabase.getInstance gives. The tests cover full-row round trips with newlines and emoji, and
 * updates that each write only their own columns. They also cover completed-ride totals over an
 * inclusive time range, deletes that return their counts, the observeRecent flow, and dispatcher
 * names kept without duplicates. Each test body runs inside runBlocking, so the suspend calls run
 * one after another.
 */
package tw.prirolor.taxidispatch

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.prirolor.taxidispatch.data.AppDatabase
import tw.prirolor.taxidispatch.data.Dispatcher
import tw.prirolor.taxidispatch.data.Message
import tw.prirolor.taxidispatch.data.MessageDao

/** The database that AppDatabase.getInstance opens, through the given MessageDao_Impl and the dispatcher DAO. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private lateinit var db: AppDatabase
    /**
     * A getter rather than a stored value, so it always uses the db assigned in setUp.
     */
    private val dao: MessageDao get() = db.messageDao()

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    /**
     * rawText includes at, so rows differ in their text too; the type defaults to RAW unless a
     * test passes another.
     */
    private fun message(at: Long, type: String = "RAW") =
        Message(groupName = "抓單控04", senderName = null, rawText = "訊息$at", receivedAt = at, messageType = type)

    @Test
    fun messagesAreStoredReadAndUpdated() = runBlocking {
        val full = Message(groupName = "抓單控04", senderName = "王小明", rawText = "2340 新莊思源路\n到 林口 🌊",
            receivedAt = 100, rawNotificationJson = "{}", pickupLat = 25.0, fareAmount = 300, paymentNote = "現金")
        val id = dao.insert(full)
        // insert returns the new id. Reading that id back must equal the input with only id filled
        // in, so every column round-trips, including the newline and emoji.
        assertEquals(full.copy(id = id), dao.getById(id))
        // getInstance must give back a database equal to the one freshDatabase set up.
        assertEquals(AppDatabase.getInstance(appContext), db)

        // The expected row shows that updateParsedFields also writes its null arguments: pickupLat
        // was 25.0 and becomes null, while status stays as updateStatus set it.
        dao.updateStatus(id, "taken")
        dao.updateParsedFields(id, "PATCH_ORDER", "新莊思源路100號", "林口", 350, "T501", "阿明",
            "新莊思源路", "23:40", null, 121.5, "🌊")
        assertEquals(full.copy(id = id, status = "taken", messageType = "PATCH_ORDER", pickup = "新莊思源路100號",
            destination = "林口", fareEstimate = 350, orderNumber = "T501", mentionedDriver = "阿明",
            shortOrigin = "新莊思源路", pickupTime = "23:40", pickupLat = null, pickupLng = 121.5, groupCode = "🌊"),
            dao.getById(id))
        // An id with no row yields null rather than throwing.
        assertNull(dao.getById(id + 1))

        dao.insert(message(300))
        dao.insert(message(200))
        // getRecent(2) returns the two newest rows by receivedAt; with no argument, it returns all
        // three rows here.
        assertEquals(listOf(300L, 200L), dao.getRecent(2).map { it.receivedAt })
        assertEquals(3, dao.getRecent().size)
    }

    @Test
    fun completedRidesAreCountedAndSummedInclusively() = runBlocking {
        val ids = listOf(1000L, 1500L, 2000L, 2500L).map { dao.insert(message(it)) }
        dao.updateCompleted(ids[0], 12.5, 300, "現金")
        dao.updateCompleted(ids[1], 3.0, null, null)
        dao.updateCompleted(ids[2], 8.0, 200, null)
        dao.updateCompleted(ids[3], 8.0, 999, null)
        assertEquals(Message(id = ids[0], groupName = "抓單控04", senderName = null, rawText = "訊息1000", receivedAt = 1000,
            status = "completed", distanceKm = 12.5, fareAmount = 300, paymentNote = "現金"), dao.getById(ids[0]))
        // Both ends of the range count, so the rows at 1000, 1500 and 2000 give 3. Their fares 300
        // + null + 200 sum to 500, and the 999 at 2500 lies outside. A range with no rows gives 0
        // for both calls, not null.
        assertEquals(3, dao.countCompleted(1000, 2000))
        assertEquals(500, dao.sumFare(1000, 2000))
        assertEquals(0, dao.sumFare(3000, 4000))
        assertEquals(0, dao.countCompleted(3000, 4000))
    }

    @Test
    fun deletesRemoveOnlyOlderRowsAndCountThem() = runBlocking {
        dao.insert(message(100, "CHATTER"))
        dao.insert(message(200, "CHATTER"))
        dao.insert(message(100, "PATCH_ORDER"))
        dao.insert(message(300, "PATCH_ORDER"))
        // deleteOlderThan filters by type and is strict. Only the CHATTER row at 100 goes; the
        // CHATTER row at exactly 200 and the PATCH_ORDER row at 100 stay.
        assertEquals(1, dao.deleteOlderThan("CHATTER", 200))
        assertEquals(listOf(300L, 200L, 100L), dao.getRecent().map { it.receivedAt })
        // deleteAllOlderThan ignores type, so the rows at 200 and 100 go; running it again deletes
        // 0 rows.
        assertEquals(2, dao.deleteAllOlderThan(300))
        assertEquals(listOf(300L), dao.getRecent().map { it.receivedAt })
        assertEquals(0, dao.deleteAllOlderThan(300))
    }

    @Test
    fun observeRecentFollowsWrites() = runBlocking {
        dao.insert(message(1))
        // An unlimited channel means send never suspends, so every emitted list is recorded in
        // order.
        val lists = Channel<List<Long>>(Channel.UNLIMITED)
        val watching = launch { dao.observeRecent(2).collect { lists.send(it.map { m -> m.receivedAt }) } }
        withTimeout(10_000) {
            // The first emission is the current contents. Each insert then brings a new list,
            // capped at the two newest rows.
            assertEquals(listOf(1L), lists.receive())
            dao.insert(message(2))
            assertEquals(listOf(2L, 1L), lists.receive())
            dao.insert(message(3))
            assertEquals(listOf(3L, 2L), lists.receive())
        }
        // The flow never completes on its own, so runBlocking would not return until the collector
        // is cancelled.
        watching.cancel()
    }

    @Test
    fun dispatcherNamesAreKeptOnceAndRemoved() = runBlocking {
        val dispatchers = db.dispatcherDao()
        dispatchers.insert(Dispatcher("陳大華"))
        dispatchers.insert(Dispatcher("王小明"))
        // Inserting a name that already exists does not throw and adds no second row, as the size
        // check of 2 shows.
        dispatchers.insert(Dispatcher("陳大華"))
        assertEquals(setOf("陳大華", "王小明"), dispatchers.getAllNames().toSet())
        assertEquals(2, dispatchers.getAllNames().size)
        dispatchers.delete("陳大華")
        assertEquals(listOf("王小明"), dispatchers.getAllNames())
    }
}
