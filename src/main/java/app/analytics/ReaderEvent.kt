package app.analytics

/**
 * Card reader screen events that [Analytics.log] records.
 */
sealed class ReaderEvent(val name: String) {
    sealed class Action(name: String) : ReaderEvent(name) {
        object BuyReaderClicked : Action("ClickedBuyReader")
    }
}
