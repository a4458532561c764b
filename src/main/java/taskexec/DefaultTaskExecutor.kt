package taskexec

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks on a shared background pool; [executeForeground] runs them on the main thread.
 * The callbacks run on the thread that ran the task.
 */
internal class DefaultTaskExecutor(
    private val background: ExecutorService = Executors.newCachedThreadPool { Thread(it, "TaskExecutor").apply { isDaemon = true } },
    private val main: Handler = Handler(Looper.getMainLooper()),
) : TaskExecutor {

    override fun execute(task: () -> Unit, onDone: () -> Unit, onError: (Throwable) -> Unit) {
        background.execute { run(task, { onDone() }, onError) }
    }

    override fun executeForeground(task: () -> Unit, onDone: () -> Unit, onError: (Throwable) -> Unit) {
        main.post { run(task, { onDone() }, onError) }
    }

    override fun <T> execute(task: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        background.execute { run(task, onSuccess, onError) }
    }

    private fun <T> run(task: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        val result = try {
            task()
        } catch (e: Throwable) {
            onError(e)
            return
        }
        onSuccess(result)
    }
}
