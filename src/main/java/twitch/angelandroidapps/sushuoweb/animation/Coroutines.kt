/*
 * Runs a suspending task on the IO dispatcher from a coroutine launched on the main dispatcher, so
 * results and errors are handled on the main thread. Each call creates a new scope and returns its
 * Job, which is the only handle for cancelling it.
 */
package twitch.angelandroidapps.sushuoweb.animation

import kotlinx.coroutines.*

object Coroutines {

    fun <T> ioThenMain(
        work: suspend (() -> T?),
        callback: ((T?) -> Unit),
        onError: ((String) -> Unit)?
    ): Job = CoroutineScope(Dispatchers.Main).launch {
        try {
            val result = withContext(Dispatchers.IO) {
                work()
            }
            // The callback runs on the main dispatcher after withContext returns, and it sits
            // inside the try, so an exception thrown by the callback also goes to onError.
            callback(result)
        } catch (e: Exception) {
            // パラメータから関数を受け取った時は invoke()を用いる。
            // 着信側で引数をinvokeに渡している。
            onError?.invoke(e.message ?: e.toString())
        }
    }

    fun <T> ioThenMainLaunch(
        work: suspend (() -> T?),
        onError: ((String) -> Unit)?
    ): Job = CoroutineScope(Dispatchers.Main).launch {
        try {
            // The work's result is dropped; only failures are reported.
            withContext(Dispatchers.IO) {
                work()
            }
        } catch (e: Exception) {
            // パラメータから関数を受け取った時は invoke()を用いる。
            // 着信側で引数をinvokeに渡している。
            onError?.invoke(e.message ?: e.toString())
        }
    }
}
