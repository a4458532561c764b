package app.savedstate

import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/**
 * Controls a [SavedStateRegistry] on behalf of its owner.
 */
class SavedStateController private constructor(private val owner: DismissTexts) {
    private val registry = SavedStateRegistry()
    private var attached = false

    /**
     * Attaches the [SavedStateRegistry] to the owner's lifecycle and adds a
     * [Recreator] observer. Must be called while the owner's lifecycle is
     * still INITIALIZED.
     */
    fun performAttach() {
        val lifecycle = owner.lifecycle
        // The Recreator has to observe the lifecycle from its start. A later state fails here with
        // IllegalStateException.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during " +
                    "owner's initialization stage"
        }
        lifecycle.addObserver(Recreator(owner))
        registry.performAttach(lifecycle)
        attached = true
    }

    /**
     * Call this method to restore [SavedStateRegistry] from the given state,
     * attaching it first if that has not happened yet.
     *
     * @param savedState – the Bundle with the previously saved state; or `null` when
     * there is no saved state
     */
    fun performRestore(savedState: Bundle?) {
        // Attach happens lazily, so restoring first still requires the INITIALIZED state checked
        // in performAttach.
        if (!attached) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Restoring is allowed while INITIALIZED or CREATED, and refused from STARTED onward.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            ("performRestore cannot be called when owner is " +
                    lifecycle.currentState)
        }
        // A null savedState is passed straight through; there is no separate path for it.
        registry.performRestore(savedState)
    }

    /**
     * The [SavedStateRegistry] controlled by this instance.
     */
    fun getSavedStateRegistry(): SavedStateRegistry {
        return registry
    }

    /**
     * Call this method to save the [SavedStateRegistry] state into the given bundle.
     *
     * @param outBundle the bundle to save state
     */
    fun performSave(outBundle: Bundle) {
        registry.performSave(outBundle)
    }

    /**
     * The constructor is private, so create is the only way to obtain an instance.
     */
    companion object {
        /**
         * Create a [SavedStateController] for an owner of [SavedStateRegistry]
         */
        @JvmStatic
        fun create(owner: DismissTexts): SavedStateController {
            return SavedStateController(owner)
        }
    }
}
