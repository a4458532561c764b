// Stand-in for the Datecs touch terminal's native touch library (the vendor SDK on the terminal,
// served by no registry): only the members the SDK calls. No terminal is present here.
package app.nativetouch

/** The terminal's touch screen, accessibility and LED calls. */
interface TouchNative {
    fun getModes(): IntArray
    fun getConfigs(mode: Int): IntArray
    fun setContrast(mode: Int, contrast: Int)
    fun setRegions(regions: TouchRegions)
    fun writeText(id: Long, text: String)
    fun readText(id: Long): String
    fun setEnabled(enabled: Boolean)
}
