/*
 * Drives the settings tab through MainActivity. It adds and picks an area, deletes another, types
 * driver details, flips the voice switch and adds a dispatcher. It then recreates the activity to
 * check that all of this was kept. Next, ParseWorker reads the stored dispatcher name and turns
 * the name's road message into PATCH_ORDER. Deleting the name on screen must then empty the
 * dispatcher table.
 */
package tw.prirolor.taxidispatch

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.prirolor.taxidispatch.ai.ParseWorker
import tw.prirolor.taxidispatch.data.Message

/** The settings tab keeps what is changed, and ParseWorker's classifier reads the dispatchers added there. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A field is found by its set-text action and its label text. It is scrolled into view before
     * typing, because the tab is longer than the screen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    private fun openSettings() {
        compose.onNodeWithText("設定").performClick()
        compose.waitForIdle()
    }

    @Test
    fun changesAreKeptAndDispatchersReachTheClassifier() {
        val db = freshDatabase()
        val app = launchApp()
        openSettings()
        type("新增位置", "新店")
        // There are two 新增 buttons: index 0 goes with the area field and index 1 with the
        // dispatcher field.
        compose.onAllNodesWithText("新增")[0].performScrollTo().performClick()
        compose.onNodeWithText("新店").performScrollTo().performClick()
        compose.onNodeWithContentDescription("刪除 林口").performScrollTo().performClick()
        type("司機代號", "A12")
        type("車型", "休旅")
        type("車牌", "ABC-1234")
        // Voice is toggled from its starting state; after recreate, popup must read on and voice
        // off.
        compose.onNodeWithText("語音").performScrollTo().performClick()
        type("新增派單員", "陳大華")
        compose.onAllNodesWithText("新增")[1].performScrollTo().performClick()
        // The new dispatcher shows up in the list only after some delay, so this waits up to 5
        // seconds for the name.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("陳大華").fetchSemanticsNodes().isNotEmpty() }

        // Recreating rebuilds the screen, so every value checked below must come from stored
        // state.
        app.recreate()
        openSettings()
        compose.onNodeWithText("新店").assertIsSelected()
        compose.onNodeWithText("新莊").assertIsNotSelected()
        compose.onNodeWithText("林口").assertDoesNotExist()
        compose.onNodeWithText("A12").assertExists()
        compose.onNodeWithText("休旅").assertExists()
        compose.onNodeWithText("ABC-1234").assertExists()
        compose.onNodeWithText("彈窗").assertIsOn()
        compose.onNodeWithText("語音").assertIsOff()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("陳大華").fetchSemanticsNodes().isNotEmpty() }

        val id = runBlocking {
            // In LocalClassifierTest a road with no dispatcher stays RAW, so PATCH_ORDER here
            // shows that the worker read the name added on screen.
            db.messageDao().insert(Message(groupName = "抓單控", senderName = "陳大華", rawText = "林口文化路 請回報", receivedAt = 1))
        }
        runBlocking {
            TestListenableWorkerBuilder<ParseWorker>(appContext)
                .setInputData(workDataOf(ParseWorker.KEY_MESSAGE_ID to id)).build().doWork()
        }
        assertEquals("PATCH_ORDER", runBlocking { db.messageDao().getById(id)!!.messageType })

        compose.onNodeWithContentDescription("刪除 陳大華").performScrollTo().performClick()
        // The deletion is also delayed, so this waits for the name to vanish before checking the
        // table.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("陳大華").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<String>(), runBlocking { db.dispatcherDao().getAllNames() })
    }
}
