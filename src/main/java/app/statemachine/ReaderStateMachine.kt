/*
 * Runs one Bluetooth card reader's connection as a reducer-driven state machine, from power
 * monitoring through request and response exchange to teardown. Actions go through reduce inside
 * mutableState.update. mutate is given old and new states and carries out the side effects:
 * starting reader threads, writing requests, arming timeouts and closing streams. Those side
 * effects then post further actions through dispatch. The PW power thread and the RX thread feed
 * actions directly through applyAction, while caller commands from execute are always posted. The
 * normal path is ConnectToPw, ConnectedToPw, PowerInfo, ConnectingRx, ConnectedToRx and then
 * Connected; each request then cycles Requesting, Responded, Ready.
 */
package app.statemachine

import app.bluetooth.CharacteristicStream as CharacteristicWriter
import app.bluetooth.Dispatcher
import app.bluetooth.Channel as ReadableCharacteristic
import app.bluetooth.CharacteristicSource as WritableCharacteristic
import app.core.ByteArrayView
import emv.Frame
import emv.Response
import emv.AuthorizedResponse
import emv.Signable
import emv.RequestFrame
import emv.ResponseReader
import app.storage2.CipherEngine
import app.platform.Clock
import app.platform.Logger2
import app.platform.Platform
import readers.readerScheduler
import app.scheduler.Scheduler
import app.scheduler.ThreadFactory
import app.state2.MutableStateFlow
import app.state2.StateFlow
import statemachine.ReaderV2Transport
import statemachine.ReaderV2Transport.Command
import statemachine.ReaderV2Transport.EncryptedState
import statemachine.ReaderV2Transport.PwConnectedState
import statemachine.ReaderV2Transport.PwConnection
import statemachine.ReaderV2Transport.RxConnectedState
import statemachine.ReaderV2Transport.RxConnection
import statemachine.ReaderV2Transport.State
import app.bluetooth.ByteSource as CharacteristicReader
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One instance serves one reader address, and that address doubles as the scheduler key for the
 * pending response timeout, so scheduler.cancel(address) can drop it.
 */
class ReaderStateMachine(
	private val address: String,
	private val scheduler: Scheduler = Scheduler.readerScheduler,
	private val clock: Clock = Platform.DEFAULT.clock,
) : ReaderV2Transport {

	private val logger = Logger2.readerTransport.withTag(address)

	/**
	 * Starts at Idle; mutate is passed as the change callback, so reducers only compute states and
	 * every stream, thread or timer action lives in mutate.
	 */
	private val mutableState: MutableStateFlow<State> = MutableStateFlow.create(State.Idle, ::mutate)

	override val state: StateFlow<State>
		get() = mutableState

	/**
	 * Each handler returns the unchanged state for actions that have no meaning in the current
	 * state. It throws UnsupportedActionException only for combinations it treats as impossible,
	 * so adding a State subtype means revisiting every handler's else branch.
	 */
	fun reduce(
		state: State,
		action: Action,
	): State =
		when (action) {
			is Action.ConnectToPw -> onConnectToPw(state, action)
			is Action.ConnectedToPw -> onConnectedToPw(state, action)
			is Action.PowerInfo -> onPowerInfo(state, action)
			is Action.DisconnectFromPw -> onDisconnectFromPw(state, action)
			is Action.ConnectedToRx -> onConnectedToRx(state, action)
			is Action.DisconnectFromRx -> onDisconnectFromRx(state, action)
			is Action.Request -> onRequest(state, action)
			is Action.Response -> onResponse(state, action)
			is Action.Ready -> onReady(state, action)
			is Action.ListenFor -> onListenFor(state, action)
			is Action.Timeout -> onTimeout(state, action)
			is Action.RequestFail -> onRequestFail(state, action)
			is Action.SetEncryption -> onSetEncryption(state, action)
			is Action.Disconnect -> onDisconnect(state, action)
			is Action.WakeUp -> onWakeUp(state, action)
			is Action.ListenForPw -> onListenForPw(state, action)
		}

	/**
	 * Only Idle starts a connection; a repeated Connect while connecting or connected is ignored
	 * rather than spawning another power thread.
	 */
	private fun onConnectToPw(
		state: State,
		action: Action.ConnectToPw,
	): State =
		when (state) {
			is State.Idle -> State.ConnectingPw(action.address, action.gatt)

			else -> state
		}

	/**
	 * If the machine left ConnectingPw first (for example Aborting after Disconnect), the state
	 * stays as is and the power thread, branching on applyAction's result, closes the streams it
	 * opened.
	 */
	private fun onConnectedToPw(
		state: State,
		action: Action.ConnectedToPw,
	): State =
		when (state) {
			is State.ConnectingPw -> State.PwConnected(
				state.name,
				state.gatt,
				PwConnection(action.pwCharacteristic, action.cnCharacteristic, action.cnWriter),
			)

			else -> state
		}

	private fun onPowerInfo(
		state: State,
		action: Action.PowerInfo,
	): State =
		// 48 ('0') and 49 ('1') are the power states reported by the PW characteristic
		when (action.powerState.toInt()) {
			// A power-off during Requesting drops RX but keeps PW, abandoning the in-flight
			// request; other RX-connected states go to PoweredOff, whose mutate branch closes the
			// RX streams.
			48 -> when (state) {
				is State.Requesting -> State.DisconnectingRx(state.pw, state.rx)
				is State.PwConnected -> State.PoweredOff(state.name, state.gatt, state.pw, action.cnValue)
				is RxConnectedState -> State.PoweredOff(state.name, state.gatt, state.pw, action.cnValue)
				else -> state
			}

			// ConnectingRx's mutate branch starts the RX reader thread, whether power came up
			// after PW connected or after a wake-up.
			49 -> when (state) {
				is State.PwConnected -> State.ConnectingRx(state.name, state.gatt, state.pw)
				is State.PoweredOff -> State.ConnectingRx(state.name, state.gatt, state.pw)
				else -> state
			}

			else -> state
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onDisconnectFromPw(
		state: State,
		action: Action.DisconnectFromPw,
	): State =
		when (state) {
			is State.Aborting -> State.Idle
			is State.ConnectingPw -> State.Idle
			is State.DisconnectingPw -> State.Idle
			is State.DisconnectingRx -> State.DisconnectingRx(null, state.rx)
			is RxConnectedState -> State.DisconnectingRx(null, state.rx)
			is PwConnectedState -> State.Idle

			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * Only ConnectingRx accepts the RX link; elsewhere the state is unchanged and the RX thread
	 * closes its TX and RX streams itself.
	 */
	private fun onConnectedToRx(
		state: State,
		action: Action.ConnectedToRx,
	): State =
		when (state) {
			is State.ConnectingRx -> State.Connected(
				state.name,
				state.gatt,
				state.pw,
				RxConnection(action.rxChannel, action.txCharacteristic),
			)

			else -> state
		}

	/**
	 * Called once the RX thread ends. A live RX state losing RX tears PW down too. ConnectingRx
	 * whose open failed falls back to PwConnected. DisconnectingRx goes to Idle if PW is already
	 * gone, else continues with DisconnectingPw.
	 */
	private fun onDisconnectFromRx(
		state: State,
		action: Action.DisconnectFromRx,
	): State =
		when (state) {
			is State.PwConnected -> state
			is State.DisconnectingRx -> if (state.pw == null) {
				State.Idle
			} else {
				State.DisconnectingPw(state.pw)
			}

			is RxConnectedState -> State.DisconnectingPw(state.pw)
			is State.ConnectingRx -> State.PwConnected(state.name, state.gatt, state.pw)
			else -> state
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onRequest(
		state: State,
		action: Action.Request,
	): State =
		when (state) {
			is State.Encrypted -> State.Requesting(
				state.name,
				state.gatt,
				state.pw,
				state.rx,
				state.encryption,
				action.command,
				action.awaitResponse,
			)

			is State.Connected -> State.Requesting(
				state.name,
				state.gatt,
				state.pw,
				state.rx,
				null,
				action.command,
				action.awaitResponse,
			)

			is State.Responded -> {
				// A Responded state still holding a request, or a non-empty response not yet
				// released by Ready, means the previous exchange is unfinished, so a new request
				// here is rejected.
				if (state.request != null || !state.response.isEmpty) {
					throw UnsupportedActionException(state, action)
				}
				State.Requesting(
					state.name,
					state.gatt,
					state.pw,
					state.rx,
					state.encryption,
					action.command,
					action.awaitResponse,
				)
			}

			is State.PoweredOff -> State.DisconnectingPw(state.pw)

			is State.DisconnectingRx,
			is State.DisconnectingPw,
			is State.Idle,
			is State.PwConnected,
			-> state

			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onResponse(
		state: State,
		action: Action.Response,
	): State {
		// Responses racing with power-off or teardown are dropped silently instead of asserting.
		if (state is State.PoweredOff || state is State.DisconnectingRx || state is State.DisconnectingPw) {
			return state
		}
		if (state !is RxConnectedState) {
			throw AssertionError("Received command in unappropriated state")
		}
		val container = action.response
		// Declared outside the try so the error report can include a result: if sign succeeds but
		// reading frame throws, the non-null decrypted value is reported; if sign throws, null is.
		var decrypted: AuthorizedResponse? = null
		if (!container.isValid) {
			logger.warn("Invalid CRC in received container")
			return State.DisconnectingRx(state.pw, state.rx)
		}
		// Any non-zero length is treated as an error from the peripheral and ends the RX link.
		if (container.length != 0) {
			logger.warn("Unmanageable error received from peripheral ${container.length}")
			return State.DisconnectingRx(state.pw, state.rx)
		}
		// Signable containers are decrypted with the state's cipher; RequestFrame containers
		// already carry a plain frame.
		val frame: Frame = when (container) {
			is Signable -> {
				// Both checks must pass: the state type must carry encryption and the cipher must
				// be set, else RX is dropped rather than reading an unverified frame.
				if (state !is EncryptedState) {
					logger.warn(
						"Encrypted command received while we don't have encrypted connection [${state.javaClass.simpleName}]",
					)
					return State.DisconnectingRx(state.pw, state.rx)
				}
				val encryption = state.encryption
				if (encryption == null) {
					logger.warn(
						"Encrypted command received while encryption is not set to current state [${state.javaClass.simpleName}]",
					)
					return State.DisconnectingRx(state.pw, state.rx)
				}
				try {
					decrypted = container.sign(encryption)
					decrypted.frame
				} catch (e: ArrayIndexOutOfBoundsException) {
					DecryptionErrors.report(address, decrypted)
					return State.DisconnectingRx(state.pw, state.rx)
				}
			}

			is RequestFrame -> container.frame

			else -> throw AssertionError("Unsupported container type ${container.javaClass}")
		}
		logger.debug("App <- Reader $frame")
		// While waiting, an empty frame or one whose classByte equals the request's moves to
		// Responded. For example, a request with class byte 0x10 accepts a 0x10 frame and ignores
		// a 0x20 frame, staying in Requesting.
		if (state is State.Requesting) {
			return if (frame.isEmpty || state.request.classByte == frame.classByte) {
				State.Responded(state.name, state.gatt, state.pw, state.rx, state.encryption, state.request, frame)
			} else {
				state
			}
		}
		// An empty frame after a matching response clears the request, so mutate sees request ==
		// null and releases with Ready. A further matching frame replaces the held response.
		if (state is State.Responded) {
			return if (frame.isEmpty) {
				if (state.request != null && state.request.classByte == state.response.classByte) {
					State.Responded(state.name, state.gatt, state.pw, state.rx, state.encryption, null, frame)
				} else {
					State.Responded(state.name, state.gatt, state.pw, state.rx, state.encryption, state.request, frame)
				}
			} else if (state.request != null && state.request.classByte == frame.classByte) {
				State.Responded(state.name, state.gatt, state.pw, state.rx, state.encryption, state.request, frame)
			} else {
				state
			}
		}
		// After a failed write, an empty frame resolves to Responded with no request, while a late
		// frame matching the failed request ends the RX link.
		if (state is State.RequestFailed) {
			return if (frame.isEmpty) {
				State.Responded(state.name, state.gatt, state.pw, state.rx, state.encryption, null, frame)
			} else if (state.request.classByte == frame.classByte) {
				State.DisconnectingRx(state.pw, state.rx)
			} else {
				state
			}
		}
		// In idle connected states only empty, unsolicited frames are taken; non-empty ones are
		// ignored.
		if (!frame.isEmpty) {
			return state
		}
		// Unsolicited frames become Responded with no request, so mutate immediately dispatches
		// Ready for them; any other RX-connected state here throws.
		return when (state) {
			is State.Connected -> State.Responded(state.name, state.gatt, state.pw, state.rx, null, null, frame)
			is State.Encrypted -> State.Responded(
				state.name,
				state.gatt,
				state.pw,
				state.rx,
				state.encryption,
				null,
				frame,
			)

			else -> throw UnsupportedActionException(state, action)
		}
	}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onReady(
		state: State,
		action: Action.Ready,
	): State =
		when (state) {
			is State.Responded -> if (action.command === state.response) {
				// Ready counts only when it carries the identical response object held now (===),
				// so a stale Ready from an earlier Responded is ignored; the presence of a cipher
				// picks Connected or Encrypted.
				if (state.encryption == null) {
					State.Connected(state.name, state.gatt, state.pw, state.rx)
				} else {
					State.Encrypted(state.name, state.gatt, state.pw, state.rx, state.encryption)
				}
			} else {
				state
			}

			is State.RequestTimedOut -> if (state.encryption == null) {
				// Timeout and write failure release with Ready(null), so no identity check
				// applies.
				State.Connected(state.name, state.gatt, state.pw, state.rx)
			} else {
				State.Encrypted(state.name, state.gatt, state.pw, state.rx, state.encryption)
			}

			is State.RequestFailed -> if (state.encryption == null) {
				State.Connected(state.name, state.gatt, state.pw, state.rx)
			} else {
				State.Encrypted(state.name, state.gatt, state.pw, state.rx, state.encryption)
			}

			is State.Requesting -> if (action.command === state.request) {
				// Here Ready comes from mutate for a request sent without awaitResponse; for an
				// awaiting request it can only be a misroute, hence the throw.
				if (state.awaitResponse) {
					throw UnsupportedActionException(state, action)
				}
				if (state.encryption == null) {
					State.Connected(state.name, state.gatt, state.pw, state.rx)
				} else {
					State.Encrypted(state.name, state.gatt, state.pw, state.rx, state.encryption)
				}
			} else {
				state
			}

			is State.Encrypted,
			is State.Connected,
			is State.PoweredOff,
			is State.DisconnectingRx,
			is State.DisconnectingPw,
			is State.Idle,
			-> state

			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onListenFor(
		state: State,
		action: Action.ListenFor,
	): State =
		when (state) {
			is State.PoweredOff,
			is State.DisconnectingRx,
			is State.DisconnectingPw,
			is State.Idle,
			-> state

			is State.Responded -> if (state.response === action.newCommand) {
				// mutate sends ListenFor when the response's class byte differs from the
				// request's. Returning to Requesting with the old request does not write again or
				// re-arm the timer, because mutate writes only from Responded when its request is
				// null.
				State.Requesting(
					state.name,
					state.gatt,
					state.pw,
					state.rx,
					state.encryption,
					action.oldCommand,
					true,
				)
			} else {
				// A different response arrived after ListenFor was posted; keep it.
				state
			}

			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * A cipher is attached only to an idle plain connection; Encrypted and busy states ignore
	 * SetEncryption.
	 */
	private fun onSetEncryption(
		state: State,
		action: Action.SetEncryption,
	): State =
		when (state) {
			is State.Connected -> State.Encrypted(state.name, state.gatt, state.pw, state.rx, action.encryption)

			else -> state
		}

	private fun onTimeout(
		state: State,
		action: Action.Timeout,
	): State =
		when (state) {
			is State.Requesting -> if (state.request === action.command) {
				// Only the identical pending request times out; a Timeout left over from an
				// earlier request no longer matches and is ignored.
				State.RequestTimedOut(state.name, state.gatt, state.pw, state.rx, state.encryption, state.request)
			} else {
				state
			}

			else -> state
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onRequestFail(
		state: State,
		action: Action.RequestFail,
	): State =
		when (state) {
			is State.Requesting -> State.RequestFailed(
				state.name,
				state.gatt,
				state.pw,
				state.rx,
				state.encryption,
				state.request,
			)

			is State.PoweredOff,
			is State.Idle,
			is State.DisconnectingRx,
			is State.DisconnectingPw,
			-> state

			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onListenForPw(
		state: State,
		action: Action.ListenForPw,
	): State =
		when (state) {
			is State.WakingUp -> State.PoweredOff(state.name, state.gatt, state.pw, state.cnValue)

			is State.DisconnectingRx,
			is State.DisconnectingPw,
			is State.Idle,
			-> state

			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * Tears down whatever is open. ConnectingPw becomes Aborting, so the power thread's
	 * ConnectedToPw is refused and its final DisconnectFromPw brings the machine to Idle.
	 */
	private fun onDisconnect(
		state: State,
		action: Action.Disconnect,
	): State =
		when (state) {
			is State.DisconnectingRx,
			is State.DisconnectingPw,
			is State.Idle,
			-> state

			is RxConnectedState -> State.DisconnectingRx(state.pw, state.rx)
			is PwConnectedState -> State.DisconnectingPw(state.pw)
			is State.ConnectingPw -> State.Aborting
			else -> State.Idle
		}

	/**
	 * @throws UnsupportedActionException
	 */
	private fun onWakeUp(
		state: State,
		action: Action.WakeUp,
	): State =
		when (state) {
			is State.PoweredOff -> State.WakingUp(state.name, state.gatt, state.pw, state.cnValue, action.data)
			is RxConnectedState -> state
			else -> throw UnsupportedActionException(state, action)
		}

	/**
	 * Nothing is reduced on the caller's thread; each command becomes an action posted to the
	 * scheduler.
	 */
	override fun execute(command: Command) {
		logger.debug("Scheduling command $command")
		val action = when (command) {
			is Command.Connect -> Action.ConnectToPw(command.name, command.gatt)
			is Command.Disconnect -> Action.Disconnect
			is Command.Request -> Action.Request(command.command, command.awaitResponse)
			is Command.SetEncryption -> Action.SetEncryption(command.encryption)
			is Command.WakeUp -> Action.WakeUp(command.data)
		}
		dispatch(action)
	}

	/**
	 * Runs once per transition with the previous and the new state. The ConnectingPw and
	 * ConnectingRx branches assert against re-entry, so a phase cannot start a second reader
	 * thread.
	 */
	internal fun mutate(
		old: State,
		new: State,
	) {
		when (new) {
			is State.ConnectingPw -> {
				if (old is State.ConnectingPw) {
					throw AssertionError("The state transition is not allowed")
				}
				// The elapsed time goes into the thread name and the reader's start and stop logs
				// so threads from successive connections can be told apart.
				val time = clock.elapsedRealtimeMillis()
				ThreadFactory.factory.newThread("${new.name}-$time-pw-monitor", false) {
					startPowerReader(new.gatt, time)
				}.start()
			}

			is State.ConnectingRx -> {
				if (old is State.ConnectingRx) {
					throw AssertionError("The state transition is not allowed")
				}
				val time = clock.elapsedRealtimeMillis()
				ThreadFactory.factory.newThread("${new.name}-$time-rx-reader", false) {
					startRxReader(new.gatt, time)
				}.start()
			}

			is State.Requesting -> {
				// Only a request made from an idle connection, or from Responded with no request
				// pending, is written. Requesting reached from other states does not write again.
				if (old is State.Connected || old is State.Encrypted || (old is State.Responded && old.request == null)) {
					logger.debug("App -> Reader ${new.request}")
					try {
						// The request is encoded through protect with the state's cipher (null for
						// Connected) and written to the TX stream.
						new.request.protect(new.encryption, 0).writeTo(new.rx.writer)
						if (new.awaitResponse) {
							// Keyed by address so a matching response cancels it. A request sent
							// at t=0 with no reply gets Timeout at t=10s, then RequestTimedOut,
							// then Ready(null), and returns to Connected or Encrypted.
							scheduler.postDelayed(address, 10L, TimeUnit.SECONDS) {
								dispatch(Action.Timeout(new.request))
							}
						} else {
							dispatch(Action.Ready(new.request))
						}
					} catch (e: IOException) {
						logger.error("Error sending data", e)
						// A failed write becomes RequestFailed, which mutate releases with
						// Ready(null).
						dispatch(Action.RequestFail)
					}
				}
			}

			is State.Responded -> {
				// A null request means an unsolicited or final frame and releases at once; a
				// matching class byte also cancels the timeout; otherwise ListenFor returns to
				// waiting for the real reply.
				if (new.request == null) {
					dispatch(Action.Ready(new.response))
				} else if (new.request.classByte == new.response.classByte) {
					scheduler.cancel(address)
					dispatch(Action.Ready(new.response))
				} else {
					dispatch(Action.ListenFor(new.request, new.response))
				}
			}

			is State.WakingUp -> {
				try {
					// The wake-up bytes go to the CN characteristic; ListenForPw then parks in
					// PoweredOff to await the power notification that starts RX.
					new.pw.cnWriter.write(ByteArrayView.Companion.INSTANCE.createView(new.wakeUpData, 0, new.wakeUpData.size))
					dispatch(Action.ListenForPw)
				} catch (e: IOException) {
					logger.error("Error sending waking up sequence", e)
					dispatch(Action.Disconnect)
				}
			}

			is State.RequestTimedOut,
			is State.RequestFailed,
			-> dispatch(Action.Ready(null))

			is State.PoweredOff -> {
				// Leaving an RX state for PoweredOff closes its streams so the RX thread can
				// finish.
				if (old is RxConnectedState) {
					old.rx.reader.close()
					old.rx.writer.close()
				}
			}

			is State.DisconnectingRx -> {
				// A second DisconnectingRx comes from DisconnectFromPw with pw cleared. The
				// streams were closed on first entry, so they are not closed again, and pw must be
				// null.
				if (old is State.DisconnectingRx) {
					if (new.pw != null) {
						throw AssertionError()
					}
				} else {
					new.rx.reader.close()
					new.rx.writer.close()
				}
			}

			is State.DisconnectingPw -> {
				// DisconnectingPw is entered once; closing the PW and CN streams ends the power
				// thread, whose DisconnectFromPw then brings the machine to Idle.
				if (old is State.DisconnectingPw) {
					throw AssertionError()
				}
				new.pw.pwReader.close()
				new.pw.cnReader.close()
				new.pw.cnWriter.close()
			}

			else -> {}
		}
	}

	/**
	 * Runs on its own thread. It opens TX and RX from the service, and if the state accepts
	 * ConnectedToRx it applies each response directly until readResponse returns null or throws.
	 * It ends by reporting DisconnectFromRx in every non-throwing case.
	 */
	private fun startRxReader(
		dispatcher: Dispatcher,
		time: Long,
	) {
		logger.debug("Starting RX reader thread ($time)")

		var txCharacteristic: CharacteristicWriter? = null
		var rxCharacteristic: ResponseReader? = null
		try {
			val rxService = dispatcher.services.firstOrNull { it.uuid == serviceUuid }
			if (rxService != null) {
				txCharacteristic = (
					rxService
						.characteristics
						.firstOrNull { it.uuid == txCharacteristicUuid } as? WritableCharacteristic
					)?.openStream()

				val readable = rxService
					.characteristics
					.firstOrNull { it.uuid == rxCharacteristicUuid } as? ReadableCharacteristic
				if (readable != null) {
					rxCharacteristic = ResponseReader(readable.openReader())
				}
			}
		} catch (e: Exception) {
			// Only IO and security failures are handled here; anything else propagates and ends
			// the thread without DisconnectFromRx.
			if (e !is IOException && e !is SecurityException) {
				throw e
			}
			logger.error("Can't open RX or TX characteristic", e)
			txCharacteristic?.close()
			txCharacteristic = null
			rxCharacteristic = null
		}

		if (txCharacteristic != null) {
			if (rxCharacteristic != null) {
				logger.debug("Connections to RX and TX are established")
				// The result of update decides whether this thread keeps the streams or closes
				// them.
				val ok = applyAction(Action.ConnectedToRx(rxCharacteristic, txCharacteristic))
				if (ok) {
					// Service connections are healthy
					try {
						val reader = rxCharacteristic
						generateSequence { reader.readResponse() }
							.map { Action.Response(it) }
							.forEach { applyAction(it) }
					} catch (e: IOException) {
						logger.error("Error while reading from RX", e)
					}
				} else {
					logger.debug("Reader is in wrong state. Closing RX and TX characteristics")
					rxCharacteristic.close()
					txCharacteristic.close()
				}
			} else {
				txCharacteristic.close()
			}
		} else {
			rxCharacteristic?.close()
		}

		logger.debug("Stopping RX reader thread ($time)")

		// Lets the reducer fall back: ConnectingRx to PwConnected, or a live link into PW
		// teardown.
		applyAction(Action.DisconnectFromRx)
	}

	/**
	 * Reads CN once for its starting value, then turns each one-byte PW notification into
	 * PowerInfo carrying that snapshot. It finishes with DisconnectFromPw unless a non-IO,
	 * non-security exception escapes.
	 */
	private fun startPowerReader(
		dispatcher: Dispatcher,
		time: Long,
	) {
		logger.debug("Starting power state reader thread ($time)")

		var cnReader: CharacteristicReader? = null
		try {
			val rxService = dispatcher
				.services
				.firstOrNull { it.uuid == serviceUuid }
			if (rxService != null) {
				val characteristic = rxService
					.characteristics
					.firstOrNull { it.uuid == cnCharacteristicUuid }
				if (characteristic != null) {
					cnReader = (characteristic as? ReadableCharacteristic)?.openReader()
					// This snapshot is taken once and attached unchanged to every PowerInfo, then
					// stored in PoweredOff for wake-up.
					val cnValue = cnReader?.read()?.let { it.copyOfRange(0, it.length) }
					val cnWriter = (characteristic as? WritableCharacteristic)?.openStream()
					if (cnValue == null || cnReader == null || cnWriter == null) {
						cnReader?.close()
						cnWriter?.close()
						logger.warn("Can't get CN characteristic value")
					} else {
						val pwReader = (
							rxService
								.characteristics
								.firstOrNull { it.uuid == pwCharacteristicUuid } as? ReadableCharacteristic
							)?.openReader()
						// use closes pwReader whether the read loop ends by null or by exception.
						pwReader?.use {
							logger.debug("Connection to PW is established")
							if (applyAction(Action.ConnectedToPw(pwReader, cnReader, cnWriter))) {
								generateSequence { pwReader.read() }
									.map { info ->
										logger.debug("New power info: $info")
										info
									}
									.filter { it.length == 1 }
									.map { Action.PowerInfo(it.get(0), cnValue) }
									.forEach { applyAction(it) }
							} else {
								pwReader.close()
								cnReader.close()
								cnWriter.close()
							}
						}
						// Without a PW characteristic, the CN streams opened above are closed here
						// instead.
						if (pwReader == null) {
							cnReader.close()
							cnWriter.close()
						}
					}
				}
			}
		} catch (e: Exception) {
			if (e !is IOException && e !is SecurityException) {
				throw e
			}
			logger.error("PW characteristic closed", e)
			cnReader?.close()
		}

		logger.debug("Finishing power state reader thread ($time)")
		applyAction(Action.DisconnectFromPw)
	}

	/**
	 * Reader threads call this directly and branch on update's Boolean; mutate and execute go
	 * through dispatch instead.
	 */
	private fun applyAction(action: Action): Boolean {
		return mutableState.update { current ->
			val new = reduce(current, action)
			logger.debug("State: $current -> $new Action: $action")
			new
		}
	}

	/**
	 * Queues the reduction on the scheduler rather than running it in the caller.
	 */
	private fun dispatch(action: Action) {
		scheduler.post {
			applyAction(action)
		}
	}

	/**
	 * Apart from Request's code and flag, toString prints only the action name, so the transition
	 * log written in applyAction holds no frames, keys or byte data.
	 */
	@Suppress("unused")
	sealed class Action {

		class ConnectToPw(
			val address: String,
			val gatt: Dispatcher,
		) : Action() {

			override fun toString() = "ConnectToPw"
		}

		class ConnectedToPw(
			val pwCharacteristic: CharacteristicReader,
			val cnCharacteristic: CharacteristicReader,
			val cnWriter: CharacteristicWriter,
		) : Action() {

			override fun toString() = "ConnectedToPw"
		}

		object DisconnectFromPw : Action() {

			override fun toString() = "DisconnectFromPw"
		}

		class ConnectedToRx(
			val rxChannel: ResponseReader,
			val txCharacteristic: CharacteristicWriter,
		) : Action() {

			override fun toString() = "ConnectedToRx"
		}

		object DisconnectFromRx : Action() {

			override fun toString() = "DisconnectFromRx"
		}

		class SetEncryption(
			val encryption: CipherEngine,
		) : Action() {

			override fun toString() = "SetEncryption"
		}

		/**
		 * powerState is the single byte of a PW notification; cnValue is the CN snapshot from
		 * connect time.
		 */
		class PowerInfo(
			val powerState: Byte,
			val cnValue: ByteArray,
		) : Action() {

			override fun toString() = "PowerInfo"
		}

		class Request(
			val command: Frame,
			val awaitResponse: Boolean,
		) : Action() {

			override fun toString() = "Request(${command.code}, $awaitResponse)"
		}

		class Response(
			val response: emv.Response,
		) : Action() {

			override fun toString() = "Response"
		}

		class Timeout(
			val command: Frame,
		) : Action() {

			override fun toString() = "Timeout"
		}

		object RequestFail : Action() {

			override fun toString() = "RequestFail"
		}

		/**
		 * Compared by identity with the pending request or held response; null comes from timeout
		 * or write failure.
		 */
		class Ready(
			val command: Frame?,
		) : Action() {

			override fun toString() = "Ready"
		}

		/**
		 * oldCommand is the request to resume waiting for; newCommand is the response that must
		 * still be held.
		 */
		class ListenFor(
			val oldCommand: Frame,
			val newCommand: Frame,
		) : Action() {

			override fun toString() = "ListenFor"
		}

		class WakeUp(
			val data: ByteArray,
		) : Action() {

			override fun toString() = "WakeUp"
		}

		object ListenForPw : Action() {

			override fun toString() = "ListenForPw"
		}

		object Disconnect : Action() {

			override fun toString() = "Disconnect"
		}
	}

	/**
	 * Being an AssertionError rather than an Exception, it is not caught by the reader threads'
	 * catch (e: Exception) blocks and escapes them.
	 */
	class UnsupportedActionException(
		state: State,
		action: Action,
	) : AssertionError(
		"Action $action is not supported in state $state",
	)
}

/**
 * Shared logger, created on first use; each connection derives an address-tagged copy.
 */
val Logger2.Companion.readerTransport: Logger2 by lazy { Logger2.create("ReaderTransport") }

/**
 * Containers from the reader that could not be decrypted: logged for the reader's address, with
 * what was decrypted of them if anything.
 */
object DecryptionErrors {
	/**
	 * A null response means sign itself threw, so nothing was decrypted.
	 */
	fun report(address: String, response: AuthorizedResponse?) {
		Logger2.readerTransport.withTag(address).warn("Can't decrypt the reader's container (${response ?: "nothing decrypted"})")
	}
}
