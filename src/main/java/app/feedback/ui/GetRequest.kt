package app.feedback.ui

/**
 * The texts of the payment info screen (BaseInfoFragment): toolbar title, heading, three numbered
 * items, an optional description and the footer whose "#...Link" tags become links.
 */
interface GetRequest {
    fun getTitle(): String
    fun getSubTitle(): String
    fun getItemOne(): String
    fun getItemTwo(): String
    fun getItemThree(): String
    fun getDescription(): String?
    fun getFooter(): String
}
