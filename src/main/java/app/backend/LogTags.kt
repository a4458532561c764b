@file:JvmName("LogTags")

package app.backend

import app.platform.Logger2

private val readerManagerLogger = lazy { Logger2.create("ReaderManager") }

/** The logger of ReaderManager's sessions. */
fun Logger2.Companion.logger(): Logger2 = readerManagerLogger.value
