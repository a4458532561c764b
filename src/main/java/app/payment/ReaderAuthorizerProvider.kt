package app.payment

import app.platform.Logger
import app.platform.Logger2

// Created on first use and shared afterwards.
private val authorizerLazy = lazy { paymentLogger(Logger2).withTag("ReaderTransactionAuthorizer") }

/**
 * Returns the same tagged logger on every call; the tag is applied once.
 */
fun Logger.Companion.getAuthorizer(): Logger = authorizerLazy.value
