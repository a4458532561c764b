// Stand-in for the Datecs touch terminal's native touch library: its accessibility-mode service,
// which is bound once per process. No terminal is present here, so it holds nothing.
package app.nativetouch

import android.content.Context

class AvailableModes private constructor() {
    companion object {
        fun init(context: Context): AvailableModes = AvailableModes()
    }
}
