package app.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The example host app, the host's part only, run under Robolectric by the README's start
 * command: `./start JOB [key=value ...]`. It opens its own screen, starts the SDK screen or
 * plugin call for JOB with the input given, prints what the screen shows and writes a PNG of it
 * to example-output/JOB.png. A job whose SDK classes are not in the build yet is reported as such.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHostApp {
    private val job = System.getProperty("example.job", "host")
    private val input = System.getProperty("example.input", "").split(' ').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        show(host, "host")
        when (job) {
            "host" -> Unit
            else -> println("Job $job ($input): its SDK classes are not in the build yet (README, 'What stays out').")
        }
    }

    /** Prints the texts and states of the activity's views and writes its picture. */
    private fun show(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== $name: ${activity.javaClass.simpleName} \"${activity.title}\"")
        printViews(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("example.output", "example-output"), "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val state = listOfNotNull(
                "button".takeIf { view is Button },
                "disabled".takeIf { !view.isEnabled },
                "checked".takeIf { view is CompoundButton && view.isChecked },
            )
            println("   ${view.text}" + if (state.isEmpty()) "" else " $state")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }

    /** The host app's own screen: it names the job that it starts. */
    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            title = "Example host"
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@HostActivity).apply { text = "Payments SDK example host" })
                addView(Button(this@HostActivity).apply { text = "Start ${System.getProperty("example.job", "host")}" })
            })
        }
    }
}
