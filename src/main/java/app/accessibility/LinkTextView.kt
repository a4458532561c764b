/*
 * Shows a header line and an HTML body whose links report a LinkType when clicked. create()
 * inflates the layout and sets both texts, matching body anchors against each LinkType's URL.
 * observeLifecycle attaches the listener and clears it when the owner is destroyed.
 */
package app.accessibility

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.qrc.R
import com.zalsavel.android.qrc.ui.observer.LifecycleObserverExtKt

class LinkTextView : FrameLayout {

    interface OnLinkClickListener {
        fun onLinkClick(link: LinkType)
    }

    companion object Factory {
        fun create(context: Context, headerTitle: String, body: String): LinkTextView {
            val linkTextView = LinkTextView(context)
            linkTextView.setLinkText(headerTitle, body)
            return linkTextView
        }
    }

    private val headerText: TextView
    private val bodyText: TextView

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.link_text_view, this)
        headerText = findViewById(R.id.link_title)
        bodyText = findViewById(R.id.link_body)
    }

    private var listener: OnLinkClickListener? = null

    /**
     * Private, so the texts are set only through create().
     */
    private fun setLinkText(headerText: String, bodyText: String) {

        this.headerText.text = headerText

        val builder = LinkTextBuilder(bodyText, linkColor = ContextCompat.getColor(context, R.color.link_color))

        for (link in LinkType.values()) {
            // The listener is read at click time, so a listener attached after the text is built
            // still receives clicks.
            builder.addLink(link.getUrl()) {
                listener?.onLinkClick(link)
            }
        }

        this.bodyText.text = builder.buildSpannable()
        this.bodyText.movementMethod = LinkMovementMethod.getInstance()
    }

    fun observeLifecycle(source: LifecycleOwner, listener: OnLinkClickListener) {
        // Clears the listener only if it is still the one given here, so a newer listener from
        // another owner survives.
        LifecycleObserverExtKt.addDestroyCallback(source.lifecycle) { if (this.listener === listener) this.listener = null }
        this.listener = listener
    }
}
