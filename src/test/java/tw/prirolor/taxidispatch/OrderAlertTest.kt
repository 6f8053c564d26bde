/*
 * Calls OrderAlert.fire three times with different PrefsManager switch settings, then counts
 * posted notifications and checks for TextToSpeech instances. After each fire the main looper is
 * idled, so work posted there has run before the checks. State carries across the steps: the
 * notification from the second step is still counted in the third.
 */
package tw.prirolor.taxidispatch

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import tw.prirolor.taxidispatch.alert.OrderAlert
import tw.prirolor.taxidispatch.data.Message
import tw.prirolor.taxidispatch.data.PrefsManager

/** Each of PrefsManager's two alert switches decides its own part of the alert. */
@RunWith(RobolectricTestRunner::class)
class OrderAlertTest {
    /**
     * The message holds only what the alert text uses. pickupTime, orderNumber and groupName form
     * the body line, and the place name is passed to fire separately.
     */
    private val order = Message(id = 7, groupName = "抓單控04", senderName = null, rawText = "", receivedAt = 0,
        pickupTime = "23:40", orderNumber = "T501")
    private val notifications get() =
        shadowOf(appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun eachSwitchControlsItsAlert() {
        PrefsManager.setAlertPopupOn(appContext, false)
        PrefsManager.setAlertVoiceOn(appContext, false)
        OrderAlert.fire(appContext, order, "新莊思源路")
        shadowOf(Looper.getMainLooper()).idle()
        // With both switches off, nothing is posted and no speech engine is ever created.
        assertEquals(0, notifications.size)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        PrefsManager.setAlertPopupOn(appContext, true)
        OrderAlert.fire(appContext, order, "新莊思源路")
        shadowOf(Looper.getMainLooper()).idle()
        val shown = notifications.single()
        assertEquals("新派車單：新莊思源路", shown.extras.getString(Notification.EXTRA_TITLE))
        // The body joins the pickup time, the order number and the group with a middle dot.
        assertEquals("用車 23:40・編號 T501・抓單控04", shown.extras.getString(Notification.EXTRA_TEXT))
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        PrefsManager.setAlertPopupOn(appContext, false)
        PrefsManager.setAlertVoiceOn(appContext, true)
        OrderAlert.fire(appContext, order, "林口文化路")
        shadowOf(Looper.getMainLooper()).idle()
        // Still one: with popup off this call posts nothing, and the count holds only the earlier
        // notification.
        assertEquals(1, notifications.size)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech waits for onInit to report SUCCESS; the spoken place is the one passed to this
        // call.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("新派車單，林口文化路", tts.lastSpokenText)
    }
}
