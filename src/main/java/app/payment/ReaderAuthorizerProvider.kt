package app.payment

import app.platform.Logger

// Created on first use and shared afterwards.
private val authorizerLazy = lazy { Logger.paymentLogger().withTag("ReaderTransactionAuthorizer") }

/**
 * Returns the same tagged logger on every call; the tag is applied once.
 */
fun Logger.Companion.getAuthorizer(): Logger = authorizerLazy.value
