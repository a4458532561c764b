package com.fenvevo.base

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the identity library runs its work on; a test hands in its own.
 */
class CoroutinesDispatcherProvider(
    val io: CoroutineDispatcher = Dispatchers.IO,
)
