/*
 * Maps currencies to pairs of plural-form resource maps, and payment steps to message and action
 * resources. Each plural map holds the keys "one" and "other", which point at Res entries. Several
 * currencies reuse the same maps, so DKK, NOK and SEK resolve to one identical pair. stateMessages
 * has an entry for every Step. stateActions leaves out six steps, ConfirmOnDevice, SelectApp,
 * CardRead, Authorizing and both signature steps, and a lookup for any of them returns null.
 */
package app.payment2

import android.annotation.SuppressLint
import app.payment.Res
import java.util.Currency

/**
 * Наборы фраз, используемых в зависимости от валюты и этапа оплаты.
 */
object CurrencyPlurals {
	/**
	 * Suppresses lint's InlinedApi warning for the Res constants used here; each plural map below
	 * carries the same suppression.
	 */
	@SuppressLint("InlinedApi")
	private val usdPlurals = mapOf(
		"other" to Res.usdOther,
		"one" to Res.usdOne
	)

	@SuppressLint("InlinedApi")
	private val gbpPlurals = mapOf(
		"other" to Res.gbpOther,
		"one" to Res.gbpOne
	)

	@SuppressLint("InlinedApi")
	private val sekPlurals = mapOf(
		"other" to Res.sekOther,
		"one" to Res.sekOne
	)

	@SuppressLint("InlinedApi")
	private val eurPlurals = mapOf(
		"other" to Res.eurOther,
		"one" to Res.eurOne
	)

	@SuppressLint("InlinedApi")
	private val dkkPlurals = mapOf(
		"other" to Res.dkkOther,
		"one" to Res.dkkOne
	)

	@SuppressLint("InlinedApi")
	private val nokPlurals = mapOf(
		"other" to Res.nokOther,
		"one" to Res.nokOne
	)

	@SuppressLint("InlinedApi")
	private val mxnPlurals = mapOf(
		"other" to Res.mxnOther,
		"one" to Res.mxnOne
	)

	@SuppressLint("InlinedApi")
	private val brlPlurals = mapOf(
		"other" to Res.brlOther,
		"one" to Res.brlOne
	)

	@SuppressLint("InlinedApi")
	private val jpyPlurals = mapOf(
		"other" to Res.jpyOther,
		"one" to Res.jpyOne
	)

	@SuppressLint("InlinedApi")
	private val audPlurals = mapOf(
		"other" to Res.audOther,
		"one" to Res.audOne
	)

	/**
	 * NONE mode skips synchronization; the table, including its Currency.getInstance calls, is
	 * built on the first read of currencyPlurals.
	 */
	private val currencyPluralsLazy = lazy(LazyThreadSafetyMode.NONE) {
		// Keys are Currency instances, so a lookup for any currency not listed returns null, JPY
		// and AUD included even though they have plural maps. The first map of each pair differs
		// by group, while the second is shared; for example, USD and EUR both use usdPlurals
		// second.
		mapOf(
			Currency.getInstance("USD") to (dkkPlurals to usdPlurals),
			Currency.getInstance("GBP") to (nokPlurals to gbpPlurals),
			Currency.getInstance("SEK") to (brlPlurals to sekPlurals),
			Currency.getInstance("EUR") to (mxnPlurals to usdPlurals),
			Currency.getInstance("DKK") to (brlPlurals to sekPlurals),
			Currency.getInstance("NOK") to (brlPlurals to sekPlurals),
			Currency.getInstance("MXN") to (jpyPlurals to eurPlurals),
			Currency.getInstance("BRL") to (audPlurals to eurPlurals)
		)
	}

	/**
	 * Набор фраз, используемых в зависимости от валюты.
	 */
	val currencyPlurals: Map<Currency, Pair<Map<String, Int>, Map<String, Int>>>
		get() = currencyPluralsLazy.value

	/**
	 * Набор фраз, используемых в зависимости от состояния.
	 */
	val stateMessages = mapOf(
		PaymentPresenter.Step.WaitingForCard to Res.waitingForCard,
		PaymentPresenter.Step.TryAnotherCard to Res.tryAnotherCard,
		PaymentPresenter.Step.PresentChip to Res.presentChip,
		PaymentPresenter.Step.ConfirmOnDevice to Res.confirmOnDevice,
		PaymentPresenter.Step.SelectApp to Res.selectApp,
		PaymentPresenter.Step.CardRead to Res.cardRead,
		PaymentPresenter.Step.Authorizing to Res.authorizing,
		PaymentPresenter.Step.WrongPin to Res.wrongPin,
		PaymentPresenter.Step.LastPinAttempt to Res.lastPinAttempt,
		PaymentPresenter.Step.SignatureNoChip to Res.signatureNoChip,
		PaymentPresenter.Step.SignatureChip to Res.signatureChip,
		PaymentPresenter.Step.Approved to Res.approved,
		PaymentPresenter.Step.RemoveCard to Res.removeCard,
		PaymentPresenter.Step.Declined to Res.declined,
		PaymentPresenter.Step.Canceled to Res.canceled,
	)

	/**
	 * Дополнительные ресурсы для части состояний.
	 */
	val stateActions = mapOf(
		PaymentPresenter.Step.WaitingForCard to Res.waitingForCardAction,
		PaymentPresenter.Step.TryAnotherCard to Res.tryAnotherCardAction,
		PaymentPresenter.Step.PresentChip to Res.presentChipAction,
		PaymentPresenter.Step.WrongPin to Res.wrongPinAction,
		PaymentPresenter.Step.LastPinAttempt to Res.lastPinAttemptAction,
		PaymentPresenter.Step.Approved to Res.approvedAction,
		PaymentPresenter.Step.RemoveCard to Res.removeCardAction,
		PaymentPresenter.Step.Declined to Res.declinedAction,
		PaymentPresenter.Step.Canceled to Res.canceledAction,
	)
}
