package tw.prirolor.taxidispatch

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app here, where Robolectric is the phone (README, "Run the app"). It does only the
 * host's part: it creates the manifest's startup provider and launches MainActivity; the app does the
 * rest (the startup check against -Dtaxidispatch.server). Then it clicks each text named in
 * -Dlaunch.click (comma-separated), prints what the screen shows and saves target/screen.png.
 * Not a test: surefire's default includes leave it out; it runs with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The startup check runs in the background: give it time to answer before reading the screen.
        runCatching { compose.waitUntil(8_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() } }
        System.getProperty("launch.click").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            compose.onNodeWithText(it.trim()).performClick()
            compose.waitForIdle()
        }
        println("=== screen ===")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { printNode(it, "") }
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query()).use {
            while (it.moveToNext()) println("DownloadManager: " + it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
        }
        scenario.onActivity { saveScreen(File("target/screen.png")) }
        println("saved target/screen.png")
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" })
        val marks = listOfNotNull(
            "(selected)".takeIf { config.getOrNull(SemanticsProperties.Selected) == true },
            config.getOrNull(SemanticsProperties.ToggleableState)?.let { "($it)" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "<$it>" },
        )
        val line = (texts + marks).joinToString(" ")
        if (line.isNotEmpty()) println(indent + line)
        node.children.forEach { printNode(it, if (line.isNotEmpty()) "$indent  " else indent) }
    }

    /** Draws every window (the activity, then any dialog centred on it) into one PNG. */
    private fun saveScreen(file: File) {
        val global = WindowManagerGlobal.getInstance()
        val roots: List<View> = global.viewRootNames.map { global.getRootView(it) }
        val base = roots.maxBy { it.width * it.height }
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        base.draw(canvas)
        roots.filter { it !== base }.forEach { view ->
            canvas.save()
            canvas.translate((base.width - view.width) / 2f, (base.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
