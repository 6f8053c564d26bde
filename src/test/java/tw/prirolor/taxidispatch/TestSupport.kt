package tw.prirolor.taxidispatch

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import tw.prirolor.taxidispatch.data.AppDatabase

/** Shared by the tests: the app's context, a fresh database, the server setting and a bounded wait. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Each test has its own files: the process-wide instance is closed so getInstance opens the new one. */
fun freshDatabase(): AppDatabase {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    // Clearing the field makes getInstance build a new database, not return the closed one.
    field.set(null, null)
    return AppDatabase.getInstance(appContext)
}

/** Port 9 on this machine refuses at once: a failed startup check, with no traffic elsewhere. */
fun launchApp(server: String = "http://127.0.0.1:9"): ActivityScenario<MainActivity> {
    System.setProperty("taxidispatch.server", server.trimEnd('/'))
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * The first non-null probe result is returned; null means not yet, and after timeoutMs the test
 * fails naming what.
 */
fun <T : Any> waitFor(what: String, timeoutMs: Long = 10_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Robolectric runs posted main-thread work only when the looper is idled, so this runs it
        // before each probe.
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
