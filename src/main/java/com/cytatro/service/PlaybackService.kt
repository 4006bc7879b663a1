/*
 * Plays a reminder sound, a vibration pattern or both from a foreground service driven by PLAY,
 * STOP and PING intents, which the companion's start, requestStop and ping helpers build.
 * onStartCommand posts a foreground notification and stores the source, vibration and insistent
 * flags in fields. It starts the vibrator and calls preparePlayer, which configures a MediaPlayer
 * and prepares it asynchronously; onPrepared then starts playback, and completion either prepares
 * again when insistent or broadcasts idle and stops. A delayed handler message 0 is the stop
 * timer: when it fires, the service broadcasts idle and stops, and onDestroy clears it along with
 * vibration and the player.
 */
package com.cytatro.service

import android.app.PendingIntent
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Parcelable
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import app.date.Prefs
import com.cytatro.pro.R
import com.cytatro.ux.MainActivity
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class PlaybackService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Message 0 on this handler is the stop timeout that the PING branch checks with
     * hasMessages(0).
     */
    private val handler: Handler = ServiceHandler(this)
    private lateinit var vibrator: Vibrator
    private lateinit var settings: Prefs.Settings2
    /**
     * Created on the first preparePlayer call and reused across insistent loops; it is null before
     * that and again after onDestroy.
     */
    private var player: MediaPlayer? = null

    /**
     * Kept across commands: a PLAY intent without EXTRA_URI leaves the previous source in place,
     * so hasSource can stay true from an earlier command.
     */
    private var source: Uri? = null
    private var hasSource = false
    /**
     * Every PLAY command overwrites vibrates and insistent; onCompletion and the PING branch also
     * read insistent.
     */
    private var vibrates = false
    private var insistent = false

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // vibrator and settings are lateinit and must be set here, before onStartCommand or
        // onDestroy reads them.
        settings = Prefs.Settings2(this)
    }

    override fun onDestroy() {
        // Drops the pending stop timeout so it cannot fire after the service is gone.
        handler.removeCallbacksAndMessages(null)
        vibrator.cancel()
        // The field is cleared so that a later preparePlayer builds a new player instead of
        // touching a released one.
        player?.reset()
        player?.release()
        player = null
        stopForeground(true)
        super.onDestroy()
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Insistent playback loops by preparing the same source again; onPrepared restarts it, so
        // the loop ends only through STOP, the timeout, an error or onDestroy.
        if (insistent) {
            preparePlayer()
        } else {
            sendBroadcast(Intent(ACTION_STATUS_IDLE))
            stopSelf()
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        sendBroadcast(Intent(ACTION_STATUS_IDLE))
        stopSelf()
        return true
    }

    override fun onPrepared(mp: MediaPlayer) {
        // Called once prepareAsync has finished; playing is announced just before start.
        sendBroadcast(Intent(ACTION_STATUS_PLAYING))
        mp.start()
    }

    fun preparePlayer() {
        // Either resets and reuses the existing player, which then needs its listeners and data
        // source set again, or creates one; the result is stored back into player.
        player = (player?.also {
            it.reset()
        } ?: MediaPlayer()).apply {
            // Keeps the CPU awake during playback, which needs the WAKE_LOCK permission.
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the stream is given through AudioAttributes: a volumeStream of
                // STREAM_ALARM maps to USAGE_ALARM, and any other stream maps to
                // USAGE_NOTIFICATION_EVENT, with the legacy stream type kept as well.
                setAudioAttributes(AudioAttributes.Builder()
                        .setLegacyStreamType(settings.volumeStream)
                        .setUsage(when (settings.volumeStream) {
                            AudioManager.STREAM_ALARM -> AudioAttributes.USAGE_ALARM
                            else -> AudioAttributes.USAGE_NOTIFICATION_EVENT
                        })
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
            } else {
                @Suppress("DEPRECATION")
                setAudioStreamType(settings.volumeStream)
            }
            setOnPreparedListener(this@PlaybackService)
            setOnCompletionListener(this@PlaybackService)
            setOnErrorListener(this@PlaybackService)
            // prepare turns false only when both the chosen source and the bundled ringtone fail
            // to open; no player callback then arrives, and only the stop timeout ends the
            // service.
            var prepare = true
            val uri = source
            if (uri != null) {
                try {
                    setDataSource(this@PlaybackService, uri)
                } catch (e: Exception) {
                    // The chosen sound can't be opened: reset the stored sounds and fall back to the bundled ringtone
                    val preferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                    // Writes to the "PREFS" file: the main sound points at the bundled ringtone
                    // with the default label, and each colour's sound key is removed while its
                    // name is set to the main-sound label.
                    preferences.edit()
                            .putString("notification_sound2", ringtoneUri.toString())
                            .putString("notification_sound_name2", getString(R.string.by_default))
                            .remove("notification_sound_blue")
                            .putString("notification_sound_blue_name", getString(R.string.prefs_notification_sound_main))
                            .remove("notification_sound_red")
                            .putString("notification_sound_red_name", getString(R.string.prefs_notification_sound_main))
                            .remove("notification_sound_orange")
                            .putString("notification_sound_orange_name", getString(R.string.prefs_notification_sound_main))
                            .remove("notification_sound_purple")
                            .putString("notification_sound_purple_name", getString(R.string.prefs_notification_sound_main))
                            .remove("notification_sound_green")
                            .putString("notification_sound_green_name", getString(R.string.prefs_notification_sound_main))
                            .apply()
                    try {
                        setDataSource(this@PlaybackService, ringtoneUri)
                    } catch (e: IOException) {
                        prepare = false
                    }
                }
            }
            if (prepare) prepareAsync()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is posted before any action is handled, so commands sent through
        // startForegroundService meet its startForeground requirement; it uses the silent raw
        // resource as its sound.
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_LOADING).apply {
            setSmallIcon(R.drawable.ic_stat_sync)
            setContentTitle(getString(R.string.app_name))
            setContentText(getString(R.string.scheduling_reminders))
            setContentIntent(PendingIntent.getActivity(this@PlaybackService,
                    0, Intent(this@PlaybackService, MainActivity::class.java), 0))
            setPriority(NotificationCompat.PRIORITY_MIN)
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setSound(silentUri)
        }
        val notification = builder.build()
        startForeground(SERVICE_NOTIFICATION, notification)
        if (intent?.action == ACTION_PLAY) {
            if (intent.hasExtra(EXTRA_URI)) {
                // Reads back the Uri that start stored as a Parcelable.
                source = intent.getParcelableExtra(EXTRA_URI)
            }
            // Vibration needs both the extra and a stored pattern, so without a pattern vibrates
            // stays false even when requested.
            vibrates = intent.getBooleanExtra(EXTRA_VIBRATE, false) && settings.vibrationPattern != null
            hasSource = source != null
            insistent = intent.getBooleanExtra(EXTRA_INSISTENT, false)
            if (vibrates) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    settings.vibrationPattern?.let {
                        // A repeat index of 0 loops the waveform until vibrator.cancel, while -1
                        // plays it once.
                        vibrator.vibrate(VibrationEffect.createWaveform(it, if (insistent) 0 else -1))
                    }
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(settings.vibrationPattern, if (insistent) 0 else -1)
                }
            }
            if (hasSource) {
                preparePlayer()
            }
            // With a source, control falls through to the normal timeout. With vibration only and
            // not insistent, the service stops after 3000 ms and skips the longer timeout below.
            // With vibration only and insistent, it falls through. With neither, it stops.
            if (hasSource || vibrates) {
                if (!hasSource && !insistent) {
                    handler.removeCallbacksAndMessages(null)
                    handler.sendEmptyMessageDelayed(0, 3000L)
                    return START_NOT_STICKY
                }
            } else {
                // The shared code below still schedules a timeout, which onDestroy removes once
                // the stop takes effect.
                stopSelf()
            }
        } else if (intent?.action == ACTION_STOP) {
            stopSelf()
        } else if (intent?.action == ACTION_PING) {
            // While insistent, this reports playing even between loops. Returning early leaves the
            // stop timeout untouched; a service that this ping started has none, and stops.
            if (player?.isPlaying == true || insistent) {
                sendBroadcast(Intent(ACTION_STATUS_PLAYING))
            } else {
                sendBroadcast(Intent(ACTION_STATUS_IDLE))
                // A pending timeout from an earlier command keeps the service alive, for example
                // during a vibration-only reminder, until that timeout fires.
                if (!handler.hasMessages(0)) stopSelf()
            }
            return START_NOT_STICKY
        }
        // PLAY (but a single vibration alone), STOP and unknown commands reach here and restart
        // the stop timeout. Aggressive reminders last duration seconds, for example 30 gives
        // 30000 ms; otherwise the timeout is 60000 ms. The product is computed as Int before
        // toLong.
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessageDelayed(0, (if (settings.isAggressiveReminder) 1000 * settings.getDuration() else 1000 * 60).toLong())
        return START_NOT_STICKY
    }

    /**
     * handleMessage ignores the message content; if the service is still reachable, it broadcasts
     * idle and stops it.
     */
    private class ServiceHandler constructor(service: PlaybackService) : Handler() {
        private val serviceRef: WeakReference<PlaybackService> = WeakReference(service)
        override fun handleMessage(msg: Message) {
            serviceRef.get()?.let {
                it.sendBroadcast(Intent(ACTION_STATUS_IDLE))
                it.stopSelf()
            }
        }
    }

    companion object {
        private val TAG = PlaybackService::class.java.simpleName

        /**
         * Command actions and extras are private, so callers build the intents through start,
         * requestStop and ping; the two STATUS actions name the broadcasts the service sends.
         */
        private const val ACTION_PLAY = "com.cytatro.pro.action.PLAY"
        private const val ACTION_STOP = "com.cytatro.pro.action.STOP"
        private const val ACTION_PING = "com.cytatro.pro.action.PING"
        private const val ACTION_STATUS_IDLE = "com.cytatro.pro.action.STATUS_IDLE"
        private const val ACTION_STATUS_PLAYING = "com.cytatro.pro.action.STATUS_PLAYING"
        private const val EXTRA_URI = "com.cytatro.EXTRA_URI"
        private const val EXTRA_VIBRATE = "com.cytatro.EXTRA_VIBRATE"
        private const val EXTRA_INSISTENT = "com.cytatro.EXTRA_INSISTENT"
        private const val NOTIFICATION_CHANNEL_LOADING = "channel_loading"
        /**
         * Notification id for startForeground; each command posts under the same id again.
         */
        private const val SERVICE_NOTIFICATION = 2

        fun requestStop(context: Context) {
            val intent = Intent(context, PlaybackService::class.java).apply {
                action = ACTION_STOP
            }
            // From API 26 this goes through startForegroundService, and onStartCommand calls
            // startForeground as that API requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        val ringtoneUri: Uri
            get() = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator + File.separator + File.separator + "com.cytatro.pro" + File.separator + R.raw.ringtone)
        val silentUri: Uri
            get() = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator + File.separator + File.separator + "com.cytatro.pro" + File.separator + R.raw.silent)

        fun start(context: Context, source: Uri?, vibrates: Boolean, insistent: Boolean) {
            val intent = Intent(context, PlaybackService::class.java).apply {
                action = ACTION_PLAY
                if (source != null) {
                    // The cast selects the Parcelable overload of putExtra, which matches
                    // getParcelableExtra in onStartCommand.
                    putExtra(EXTRA_URI, source as Parcelable)
                }
                putExtra(EXTRA_VIBRATE, vibrates)
                putExtra(EXTRA_INSISTENT, insistent)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun ping(context: Context) {
            val intent = Intent(context, PlaybackService::class.java).apply {
                action = ACTION_PING
            }
            // Unlike start and requestStop, ping uses startService on every API level; the reply
            // arrives as a STATUS broadcast.
            context.startService(intent)
        }
    }
}
