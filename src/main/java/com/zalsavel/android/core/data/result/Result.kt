package com.zalsavel.android.core.data.result

/**
 * The outcome of an operation: a Success with its value or a Failure with its error.
 */
sealed class Result<out V, out E>

class Success<out V>(val value: V) : Result<V, Nothing>()

class Failure<out E>(val error: E) : Result<Nothing, E>()

fun <V> V.asSuccess(): Result<V, Nothing> = Success(this)

fun <E> E.asFailure(): Result<Nothing, E> = Failure(this)

/** The value of a Success, or null for a Failure. */
fun <V, E> Result<V, E>.getOrNull(): V? = (this as? Success)?.value

/** Runs action with the value of a Success; returns this result. */
inline fun <V, E> Result<V, E>.onSuccess(action: (V) -> Unit): Result<V, E> {
	if (this is Success) action(value)
	return this
}

/** Runs action with the error of a Failure; returns this result. */
inline fun <V, E> Result<V, E>.onFailure(action: (E) -> Unit): Result<V, E> {
	if (this is Failure) action(error)
	return this
}

/** The result of transform for a Success; a Failure is passed on unchanged. */
inline fun <V, E, R> Result<V, E>.flatMap(transform: (V) -> Result<R, E>): Result<R, E> =
	when (this) {
		is Success -> transform(value)
		is Failure -> this
	}
