/*
 * Posts each task to a scheduler and then posts its result or error to the main scheduler, so
 * callbacks always run on the main one.
 */
package taskexec

import app.scheduler.Scheduler

/**
 * Runs tasks on the shared background scheduler (executeForeground on the main one) and reports
 * the outcome on the main scheduler.
 */
internal class DefaultTaskExecutor(
    private val background: Scheduler = Scheduler.background(),
    private val main: Scheduler = Scheduler.main(),
) : TaskExecutor {

    /**
     * Drops the Unit result to fit onDone.
     */
    override fun execute(task: () -> Unit, onDone: () -> Unit, onError: (Throwable) -> Unit) =
        executeAsync(task, { onDone() }, onError)

    override fun executeForeground(task: () -> Unit, onDone: () -> Unit, onError: (Throwable) -> Unit) =
        run(main, task, { onDone() }, onError)

    override fun <T> executeAsync(task: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) =
        run(background, task, onSuccess, onError)

    private fun <T> run(on: Scheduler, task: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        on.post {
            val result = try {
                task()
            } catch (e: Throwable) {
                main.post { onError(e) }
                // Leaves the posted block, so onSuccess is not posted after a failure.
                return@post
            }
            main.post { onSuccess(result) }
        }
    }
}
