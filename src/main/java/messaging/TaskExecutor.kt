/*
 * Declares a single call that runs a task with the given arguments and reports through a
 * TaskCallback.
 */
package messaging

import channel.TaskCallback

interface TaskExecutor {
    fun executeTask(arguments: Any?, reply: TaskCallback)
}
