package jobs

import app.nearby.channel.ResultCallback
import plugin.Payload

/** Runs [payload] with [list] and hands its result, or what it threw, to [callback]. */
class Task(val payload: Payload, val list: List<*>, val callback: ResultCallback, val kind: Int) : Runnable {
    override fun run() {
        val result = try {
            payload.run(list)
        } catch (error: Throwable) {
            callback.error(error)
            return
        }
        // Outside the try, so a throw from success is never reported as a payload error.
        callback.success(result)
    }
}
