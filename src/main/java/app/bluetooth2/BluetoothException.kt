package app.bluetooth2

import java.io.IOException

/** Opening a link to a reader failed because the reader is not paired with the phone. */
class BluetoothException(message: String) : IOException(message)
