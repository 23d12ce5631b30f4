package messaging

import channel.TaskCallback

interface TaskExecutor {
    fun executeTask(o1: Any?, d: TaskCallback)
}
