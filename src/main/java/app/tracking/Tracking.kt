package app.tracking

/** User actions on the SDK's screens that are tracked. */
sealed class Tracking {
    sealed class Action : Tracking() {
        object BuyCardReader : Action()
        object ContactSupport : Action()
    }
}
