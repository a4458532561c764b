/*
 * Declares three ways to run a task with optional callbacks, each defaulting to a no-op, and a
 * factory that returns the default implementation.
 */
package taskexec

interface TaskExecutor {
    fun execute(
        task: () -> Unit,
        onDone: () -> Unit = { Unit },
        onError: (Throwable) -> Unit = { Unit }
    )

    fun executeForeground(
        task: () -> Unit,
        onDone: () -> Unit = { Unit },
        onError: (Throwable) -> Unit = { Unit }
    )

    /**
     * Here the task returns a T, which is handed to onSuccess.
     */
    fun <T> executeAsync(
        task: () -> T,
        onSuccess: (T) -> Unit = { Unit },
        onError: (Throwable) -> Unit = { Unit }
    )

    companion object Factory {
        fun create(): TaskExecutor = DefaultTaskExecutor()
    }
}
