/*
 * Checks how the push service turns incoming Firebase messages into notifications under
 * Robolectric. Each test boots the device harness, builds a fresh service for every message,
 * passes it a RemoteMessage made from string pairs, and then reads back through the shadow
 * NotificationManager only the notifications on the service's channel. A data message is posted
 * only when it has both a title and a body. A message carrying the notification keys is posted
 * from those keys. The last test only checks that opening Home with the game installed raises
 * nothing.
 */
package ru.eldario.onlinerussia

import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.service.NotificationService

/** Push notifications */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    private val manager get() = shadowOf(Device.app.getSystemService(NotificationManager::class.java))
    /**
     * Filtering by the service's channel keeps notifications posted by anything else during the
     * test from being counted.
     */
    private val pushes get() = manager.allNotifications.filter { it.channelId == NotificationService.CHANNEL_ID }

    @Before
    fun boot() = Device.boot()

    /**
     * Each pair becomes a string extra of the Bundle the RemoteMessage wraps, and a new service is
     * built per call, so no state carries over between messages.
     */
    private fun receive(vararg pairs: Pair<String, String>) {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
    }

    @Test
    fun dataMessageWithTitleAndBodyIsPostedOnTheChannel() {
        receive("title" to "Бонус X2", "body" to "Сегодня на всех серверах")
        val posted = pushes.single()
        assertEquals("Бонус X2", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Сегодня на всех серверах", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertTrue(manager.notificationChannels.any { (it as android.app.NotificationChannel).id == NotificationService.CHANNEL_ID })
    }

    @Test
    fun notificationMessageIsPostedAndADataMessageWithoutBodyIsNot() {
        receive("title" to "Без текста")
        assertEquals(0, pushes.size)
        // With gcm.n.e set to 1, RemoteMessage exposes the gcm.n.* keys as a notification payload,
        // so the title comes from there rather than from the data map.
        receive("gcm.n.e" to "1", "gcm.n.title" to "Обновление", "gcm.n.body" to "Вышла новая версия")
        assertEquals("Обновление", pushes.single().extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test
    fun homeSubscribesWithFirebaseInitialised() {
        Device.installGame()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // There is no assertion, so the test passes as long as building Home and this call raise
        // nothing.
        Device.runUntil { true }
    }
}
