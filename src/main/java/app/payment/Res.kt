/*
 * Names the string resource ids of the spoken payment texts. @JvmField makes each one a public
 * static field that Java reads without a getter.
 */
package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object Res {
    /**
     * Each of ten currencies, dkk through eur, has a pair of ids: a ...One resource and a ...Other
     * resource.
     */
    @JvmField val dkkOne = R.string.speech_amount_dkk_one
    @JvmField val dkkOther = R.string.speech_amount_dkk_other
    @JvmField val usdOne = R.string.speech_amount_usd_one
    @JvmField val usdOther = R.string.speech_amount_usd_other
    @JvmField val nokOne = R.string.speech_amount_nok_one
    @JvmField val nokOther = R.string.speech_amount_nok_other
    @JvmField val gbpOne = R.string.speech_amount_gbp_one
    @JvmField val gbpOther = R.string.speech_amount_gbp_other
    @JvmField val brlOne = R.string.speech_amount_brl_one
    @JvmField val brlOther = R.string.speech_amount_brl_other
    @JvmField val sekOne = R.string.speech_amount_sek_one
    @JvmField val sekOther = R.string.speech_amount_sek_other
    @JvmField val mxnOne = R.string.speech_amount_mxn_one
    @JvmField val mxnOther = R.string.speech_amount_mxn_other
    @JvmField val jpyOne = R.string.speech_amount_jpy_one
    @JvmField val jpyOther = R.string.speech_amount_jpy_other
    @JvmField val audOne = R.string.speech_amount_aud_one
    @JvmField val audOther = R.string.speech_amount_aud_other
    @JvmField val eurOne = R.string.speech_amount_eur_one
    @JvmField val eurOther = R.string.speech_amount_eur_other
    /**
     * Spoken status texts for the card steps, one id each.
     */
    @JvmField val waitingForCard = R.string.speech_waiting_for_card
    @JvmField val tryAnotherCard = R.string.speech_try_another_card
    @JvmField val presentChip = R.string.speech_present_chip
    @JvmField val confirmOnDevice = R.string.speech_confirm_on_device
    @JvmField val selectApp = R.string.speech_select_app
    @JvmField val cardRead = R.string.speech_card_read
    @JvmField val authorizing = R.string.speech_authorizing
    @JvmField val wrongPin = R.string.speech_wrong_pin
    @JvmField val lastPinAttempt = R.string.speech_last_pin_attempt
    /**
     * The signature step has two distinct texts, a NoChip variant and a Chip variant.
     */
    @JvmField val signatureNoChip = R.string.speech_signature_no_chip
    @JvmField val signatureChip = R.string.speech_signature_chip
    @JvmField val approved = R.string.speech_approved
    @JvmField val removeCard = R.string.speech_remove_card
    @JvmField val declined = R.string.speech_declined
    @JvmField val canceled = R.string.speech_canceled
    /**
     * These ...Action ids pair with nine of the status ids above, each as its own resource.
     * confirmOnDevice, selectApp, cardRead, authorizing and both signature texts have no Action
     * counterpart.
     */
    @JvmField val waitingForCardAction = R.string.speech_waiting_for_card_action
    @JvmField val tryAnotherCardAction = R.string.speech_try_another_card_action
    @JvmField val presentChipAction = R.string.speech_present_chip_action
    @JvmField val wrongPinAction = R.string.speech_wrong_pin_action
    @JvmField val lastPinAttemptAction = R.string.speech_last_pin_attempt_action
    @JvmField val approvedAction = R.string.speech_approved_action
    @JvmField val removeCardAction = R.string.speech_remove_card_action
    @JvmField val declinedAction = R.string.speech_declined_action
    @JvmField val canceledAction = R.string.speech_canceled_action
}
