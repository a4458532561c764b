/*
 * Exposes one logger tagged ReadersSettingsViewModel, created on first use and then shared.
 */
@file:JvmName("ReadersSettingsProvider")

package app.readers

import app.platform.Logger2

private val viewModelLazy: Lazy<Logger2> = lazy {
    Logger2.create("ReadersSettingsViewModel")
}

fun Logger2.Companion.getViewModel(): Logger2 = viewModelLazy.value
