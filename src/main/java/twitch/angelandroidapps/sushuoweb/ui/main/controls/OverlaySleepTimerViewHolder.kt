/*
 * Runs a sleep countdown in an overlay view and calls onTimerReached when the time is up. bindView
 * attaches the view, and start fixes an end time from the minutes setting and launches a
 * main-thread coroutine that updates the text about once a second. stop clears that state. The
 * overlay slides in only while the timer runs, the controller reports it visible and it isn't
 * hidden; every state change calls refresh to apply this.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls

import android.util.Log
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.*
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.animation.ViewAnimations

class OverlaySleepTimerViewHolder(
    private val onTimerReached: () -> Unit,
) : VisibilityController(), OverlayContainer {

    private var rootView: View? = null

    private var hidden = false
    private var timerText: TextView? = null

    private var running = false
    private var timerJob: Job? = null
    /**
     * -1 means no end time is set.
     */
    private var endTimeMillis: Long = -1
    private var minutes: Int = 60

    override fun refresh() {
        rootView?.let {
            if (running && isVisible() && !hidden)
                ViewAnimations.INSTANCE.slideInFromBottom(it)
            else
                ViewAnimations.INSTANCE.slideOutToBottom(it)
        }
    }

    override fun setOverlayVisible(visible: Boolean) = setHidden(!visible)

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
        refresh()
    }

    fun bindView(parent: View) {
        rootView = parent
        timerText = parent.findViewById(R.id.tv_sleep_timer)
        refresh()
    }

    fun start() {
        // For example, the default 60 minutes gives 3,600,000 ms.
        val time = minutes * 60_000
        if (running) {
            logDebug("timer already running.")
        } else {
            endTimeMillis = System.currentTimeMillis() + time
            logDebug("Start Sleep timer. close app in ${minutes} minutes")
            startTimer()
        }
    }

    fun stop() {
        endTimeMillis = -1
        running = false
        timerJob?.cancel()
        timerJob = null
        refresh()

    }

    /**
     * This only affects the next start; a running timer keeps its end time.
     */
    fun setMinutes(newTime: Int) {
        minutes = newTime
    }

    private fun startTimer() {
        running = true
        refresh()

        // Cancels any earlier loop so that only one coroutine updates the text.
        timerJob?.cancel()
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            try {

                updateCountdown()
                while (this.isActive) {
                    // sleep one sec
                    withContext(Dispatchers.IO) {
                        delay(1000)
                    }
                    updateCountdown()
                }

            } catch (e: Exception) {
                logDebug("timer error $endTimeMillis ($e)")
            }
            if (!this.isActive) {
                logDebug("timer cancelled.")
            }

        }

    }

    private fun updateCountdown() {
        // Integer division truncates, so 90,500 ms left gives sec 90, shown as "01:30".
        val sec = (endTimeMillis - System.currentTimeMillis()) / 1000L
        val m = sec / 60
        val s = sec % 60
        val text = String.format("%02d:%02d", m, s)
        logDebug("$sec $text")
        timerText?.text = text
        // stop runs first, so this coroutine's job is cancelled and the overlay slides out before
        // the callback; the loop then exits on its isActive check.
        if (sec <= 0) {
            stop()
            onTimerReached()
        }
    }

    companion object TimerLog {
        private fun logDebug(message: String): Int {
            return Log.d("Angel: TimerVH", message)
        }
    }
}
