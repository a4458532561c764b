package authtask

import android.app.Activity
import android.os.Bundle
import app.auth.AuthSpec
import app.auth3.AuthData
import app.auth4.QrCodeSource
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * One run of an auth flow, started with its spec; its one result goes to every result listener,
 * also to one added after the result came.
 */
abstract class AbstractAuthTask<S : AuthSpec>(val taskId: String) {
    private val resultListeners = CopyOnWriteArrayList<(Result<AuthData, Throwable>) -> Unit>()

    @Volatile
    private var result: Result<AuthData, Throwable>? = null

    abstract fun start(spec: S)

    /** Takes what the web login's callback brought ([OAuthParams.options]). */
    open fun configure(options: Bundle) {}

    /** Ends the task with a CancellationException failure. */
    open fun cancel() {
        handleResult(CancellationException("Auth task $taskId was cancelled").asFailure())
    }

    fun addResultListener(listener: (Result<AuthData, Throwable>) -> Unit) {
        val current = synchronized(this) {
            result.also { if (it == null) resultListeners += listener }
        }
        current?.let(listener)
    }

    protected fun handleResult(result: Result<AuthData, Throwable>) {
        synchronized(this) {
            if (this.result != null) return
            this.result = result
        }
        resultListeners.forEach { it(result) }
    }
}

/** Log-in tasks change who is logged in; a verify task does not. */
val AbstractAuthTask<*>.isLoginTask: Boolean
    get() = this !is VerifyTask

/**
 * Makes the task of a given class with the dependencies it needs.
 */
class AbstractAuthTaskFactory(private val factory: (String, KClass<out AbstractAuthTask<*>>) -> AbstractAuthTask<*>) {
    fun <T : AbstractAuthTask<*>> create(taskId: String, taskType: KClass<T>): T = taskType.java.cast(factory(taskId, taskType))
}

/**
 * The tasks under way, by id.
 */
class TaskRegistry {
    private val tasks = ConcurrentHashMap<String, AbstractAuthTask<*>>()

    fun register(task: AbstractAuthTask<*>) {
        tasks[task.taskId] = task
    }

    fun find(taskId: String): AbstractAuthTask<*>? = tasks[taskId]

    fun remove(task: AbstractAuthTask<*>) {
        tasks.remove(task.taskId)
    }
}

/**
 * A web login's callback, addressed to the task named in its state.
 */
class OAuthParams(private val source: QrCodeSource, private val encodedState: String) {

    class TaskSpec(
        val taskId: String,
        val taskType: KClass<AbstractAuthTask<*>>,
        val callingActivityClass: Class<out Activity>
    )

    @Suppress("UNCHECKED_CAST")
    fun taskSpec() = TaskSpec(
        source.state.taskId,
        Class.forName(source.state.taskType).kotlin as KClass<AbstractAuthTask<*>>,
        Class.forName(source.state.callingActivity) as Class<out Activity>
    )

    fun options() = Bundle().apply {
        putString(WebAuthFlow.OPTION_CODE, source.code)
        putString(WebAuthFlow.OPTION_STATE, encodedState)
    }
}
