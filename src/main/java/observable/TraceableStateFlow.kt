package observable

import app.state2.MutableStateFlow

/**
 * The reader pickers' name for the project's MutableStateFlow (create(initial, onChange), update).
 */
typealias TraceableStateFlow<T> = MutableStateFlow<T>
