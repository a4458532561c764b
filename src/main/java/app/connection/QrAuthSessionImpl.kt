package app.connection

import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener

class QrAuthSessionImpl(
    private val source: ConnectionMachine,
    scheduler: Scheduler,
) : QrAuthSession {
  override val details: PaymentData = source.request

  /**
   * This holds InitialState until the first source change arrives.
   */
  override val state = MutableStateFlow.create<QrAuthSession.QrAuthState>(QrAuthSession.QrAuthState.InitialState)

  /**
   * This must stay above the init block. Initializers run in order, so moving it below would hand
   * subscribe a null listener.
   */
  private val listener = SourceStateListener()

  init {
    // Mirror every state of the source machine, observed on the given scheduler.
    source.state.addListener(listener, scheduler)
  }

  /**
   * Several connection states collapse into one. FetchingUrl, Connecting and Subscribing all map
   * to Starting, and Processed and FetchingResult both map to Authorizing. The when has no else,
   * so every new connection state needs a branch here.
   */
  private fun mapState(baseState: ConnectionMachine.ConnectionState): QrAuthSession.QrAuthState =
      when (baseState) {
        is ConnectionMachine.ConnectionState.InitialState ->
            QrAuthSession.QrAuthState.InitialState

        is ConnectionMachine.ConnectionState.FetchingUrlState ->
            QrAuthSession.QrAuthState.StartingState

        is ConnectionMachine.ConnectionState.HasSocketState.ConnectingState ->
            QrAuthSession.QrAuthState.StartingState

        is ConnectionMachine.ConnectionState.HasSocketState.SubscribingState ->
            QrAuthSession.QrAuthState.StartingState

        is ConnectionMachine.ConnectionState.HasSocketState.SubscribedState ->
            QrAuthSession.QrAuthState.QrCodePayloadState(baseState.event.payload)

        is ConnectionMachine.ConnectionState.HasSocketState.ScannedState ->
            QrAuthSession.QrAuthState.ScannedState

        is ConnectionMachine.ConnectionState.HasSocketState.ProcessedState ->
            QrAuthSession.QrAuthState.AuthorizingState

        is ConnectionMachine.ConnectionState.FetchingResultState ->
            QrAuthSession.QrAuthState.AuthorizingState

        is ConnectionMachine.ConnectionState.CompletedState ->
            QrAuthSession.QrAuthState.CompletedState(baseState.result)

        is ConnectionMachine.ConnectionState.FailedState ->
            QrAuthSession.QrAuthState.FailedState(baseState.error)
      }

  /**
   * Nothing changes locally. Any resulting state arrives later through the listener.
   */
  override fun submit(action: QrAuthSession.QrAuthAction) {
    when (action) {
      QrAuthSession.QrAuthAction.CancelAction -> {
        // Cancellation is handled by the source machine.
        source.dispatch(ConnectionMachine.ConnectionEvent.CancelEvent)
      }
    }
  }

  private inner class SourceStateListener : StateListener<ConnectionMachine.ConnectionState> {
    override fun onChanged(newState: ConnectionMachine.ConnectionState) {
      // Each change replaces the state outright and ignores the previous mapped value.
      state.update { mapState(newState) }
    }
  }
}
