/*
 * Posts and removes one narration notification under a fixed id and turns its action buttons into
 * calls back into the app. showNotification rebuilds the whole notification each time. It shows
 * pause while playing and play otherwise, and next only when there is a next page. Each button
 * sends a broadcast that the single receiver from registerReceiver maps to onPlay, onPause or
 * onNext; until that receiver is registered, the buttons do nothing.
 */
package twitch.angelandroidapps.sushuoweb.ui.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.core.model.tts.TtsPlaybackData

/**
 * The reading notification: the page title and the line being read, with play or pause and next
 * actions. The actions come back as broadcasts to the one receiver registered here.
 */
object NotificationService {
    private const val CHANNEL_ID = "narration"
    private const val NOTIFICATION_ID = 1
    const val ACTION_PLAY = "twitch.angelandroidapps.sushuoweb.action.PLAY"
    const val ACTION_PAUSE = "twitch.angelandroidapps.sushuoweb.action.PAUSE"
    const val ACTION_NEXT = "twitch.angelandroidapps.sushuoweb.action.NEXT"

    private var receiver: BroadcastReceiver? = null

    fun showNotification(context: Context, title: String, text: String, playing: Boolean, hasNext: Boolean) {
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every update.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.app_name))
                .build()
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, context.getString(R.string.button_pause), actionIntent(context, ACTION_PAUSE, 2))
        } else {
            builder.addAction(android.R.drawable.ic_media_play, context.getString(R.string.button_play), actionIntent(context, ACTION_PLAY, 1))
        }
        if (hasNext) {
            builder.addAction(android.R.drawable.ic_media_next, context.getString(R.string.button_next), actionIntent(context, ACTION_NEXT, 3))
        }
        // With notifications turned off for the app, nothing is posted and no error is raised.
        if (manager.areNotificationsEnabled()) {
            manager.notify(NOTIFICATION_ID, builder.build())
        }
    }

    fun updateNotification(context: Context, data: TtsPlaybackData) =
        showNotification(context, data.title, data.subtitle, data.isPlaying, data.hasNextUrl())

    fun stopNotification(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)

    /**
     * setPackage sends the broadcast only to this app's receivers, and each action has its own
     * request code. FLAG_IMMUTABLE stops the receiving side from changing the intent.
     */
    private fun actionIntent(context: Context, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode, Intent(action).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Replaces any receiver registered before.
     */
    fun registerReceiver(context: Context, onPlay: () -> Unit, onPause: () -> Unit, onNext: () -> Unit) {
        unregisterReceiver(context)
        val actions = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    ACTION_PLAY -> onPlay()
                    ACTION_PAUSE -> onPause()
                    ACTION_NEXT -> onNext()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_PAUSE)
            addAction(ACTION_NEXT)
        }
        // Registered on the application context, which unregisterReceiver also uses.
        // RECEIVER_NOT_EXPORTED accepts these broadcasts only from this app.
        ContextCompat.registerReceiver(context.applicationContext, actions, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiver = actions
    }

    fun unregisterReceiver(context: Context) {
        // With nothing registered, this only leaves receiver null.
        receiver?.let { context.applicationContext.unregisterReceiver(it) }
        receiver = null
    }
}
