/*
 * Checks the accessibility helpers under Robolectric: the mode resolver against font scale and
 * screen-reader settings, the link text view's parsing and its lifecycle-bound link taps, the
 * payment-option pager's adapter and page-change relay, and the activation header's states and
 * listener. The lifecycle tests drive a hand-made LifecycleRegistry and check that listeners stop
 * hearing events once the owner is destroyed.
 */
package app.accessibility

import android.content.res.Configuration
import android.text.Spanned
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import app.payments.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityManager
import android.view.accessibility.AccessibilityManager
import app.payment.qr.ViewedError

@RunWith(RobolectricTestRunner::class)
class AccessibilityHelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Wraps the application in an AppCompat theme for the views these tests build.
     */
    private val context = ContextThemeWrapper(app, R.style.Theme_AppCompat_Light)

    @Test
    fun modeIsDefaultOnlyWithoutLargeFontOrScreenReader() {
        // Robolectric's default configuration has neither a large font nor a screen reader.
        assertEquals(AccessibilityMode.Default, AccessibilityModeResolver.resolveMode(app))

        // A font scale of 1.15 already counts as large, so the resolver's threshold lies at or
        // below that value.
        val large = app.createConfigurationContext(Configuration(app.resources.configuration).apply { fontScale = 1.15f })
        assertEquals(AccessibilityMode.Accessibility, AccessibilityModeResolver.resolveMode(large))

        // Turns on accessibility and touch exploration on the shadow manager. The check uses the
        // plain context, so the font scale is back to normal.
        val manager = Shadow.extract<ShadowAccessibilityManager>(app.getSystemService(AccessibilityManager::class.java))
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        assertEquals(AccessibilityMode.Accessibility, AccessibilityModeResolver.resolveMode(app))
    }

    @Test
    fun linkTextViewReportsTappedLinksUntilItsOwnerIsDestroyed() {
        // The link targets are fragment hrefs that the view maps to LinkType values.
        val view = LinkTextView.create(context, "Terms",
            "Read the <a href=\"#PrivacyPolicyLink\">privacy policy</a> and <a href=\"#GeneralTermsLink\">terms</a>.")
        val body = view.findViewById<TextView>(R.id.link_body)
        assertEquals("Terms", view.findViewById<TextView>(R.id.link_title).text.toString())
        // The anchors become spans, and their markup is gone from the text.
        assertEquals("Read the privacy policy and terms.", body.text.toString())

        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        // The owner must be active before the listener is bound.
        owner.registry.currentState = Lifecycle.State.RESUMED
        val tapped = mutableListOf<LinkType>()
        view.observeLifecycle(owner, object : LinkTextView.OnLinkClickListener {
            override fun onLinkClick(link: LinkType) {
                tapped += link
            }
        })
        val links = (body.text as Spanned).getSpans(0, body.text.length, LinkTextBuilder.LinkSpan::class.java)
        // Each span is clicked once while the owner is resumed.
        links.forEach { it.onClick(body) }
        owner.registry.currentState = Lifecycle.State.DESTROYED
        // After DESTROYED, the same clicks must report nothing.
        links.forEach { it.onClick(body) }

        // Two taps in span order, privacy terms then general terms, and none after destruction.
        assertEquals(listOf(LinkType.PRIVACY_TERMS, LinkType.GENERAL_TERMS), tapped)
    }

    @Test
    fun pagerShowsThePaymentOptionsAndRelaysPageChanges() {
        val options = PaymentOptionAdapter()
        val viewPager = ViewPager2(context).apply { adapter = options }
        val pager = AccessibilityPager(viewPager, options)
        // The data is set after the pager is built, and the pager's adapter count follows it.
        options.setDataSource(SpanList(listOf(
            Span(R.string.dismiss_login_title, R.drawable.dismiss_taptopayimg),
            Span(R.string.dismiss_tapandgo_title, R.drawable.dismiss_tapandgoimg),
        )))
        assertEquals(2, pager.adapter!!.count)

        // The ViewPager2's first child, its inner RecyclerView, serves as the parent for the new
        // holder.
        val holder = options.onCreateViewHolder(viewPager.getChildAt(0) as android.view.ViewGroup, 0)
        options.onBindViewHolder(holder, 1)
        // Position 1 is the second Span, whose title string reads Turn on Bluetooth.
        assertEquals("Turn on Bluetooth", holder.optionTitle.text.toString())

        val selected = mutableListOf<Int>()
        val listener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selected += position
            }
        }
        pager.addOnPageChangeListener(listener)
        // Passed on to the listener as onPageSelected(1).
        pager.currentItem = 1
        pager.removeOnPageChangeListener(listener)
        // After removal this change is not passed on, yet currentItem still moves to 0.
        pager.currentItem = 0
        assertEquals(listOf(1), selected)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun activationHeaderShowsStepLoadingOrErrorAndAsksForTheRequirementsAgain() {
        // A stub that uses the loading string as both the title and the loading text.
        val header = HeaderView.create(context, object : DismissTexts {
            override fun getTitle() = R.string.activation_loading
            override fun getLoadingText() = R.string.activation_loading
        })
        fun message() = header.findViewById<TextView>(R.id.activation_message).text.toString()
        fun shown(id: Int) = header.findViewById<android.view.View>(id).visibility == android.view.View.VISIBLE
        val retry = header.findViewById<android.widget.Button>(R.id.activation_retry)
        // Before any state is set, the header shows the first step's text.
        assertEquals(context.getString(R.string.activation_step_0), message())
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        val seen = mutableListOf<String>()
        header.setListener(owner, object : HeaderView.Listener {
            override fun onProgressChanged(progress: Boolean) {
                seen += "progress $progress"
            }

            override fun onRequirementsRequested() {
                seen += "requirements"
            }
        })

        // Loading(true) shows the progress bar, hides retry and reports progress true.
        header.setScreenState(HeaderView.ScreenState.Loading(true))
        assertEquals(context.getString(R.string.activation_loading), message())
        assertEquals(listOf(true, false), listOf(shown(R.id.activation_progress), shown(R.id.activation_retry)))
        // Step 5 shows the step_2 text and reports progress false.
        header.setScreenState(HeaderView.ScreenState.Step(5))
        assertEquals(context.getString(R.string.activation_step_2), message())
        // An error hides progress, shows retry, shows the location error text and reports progress
        // false again.
        header.setScreenState(HeaderView.ScreenState.Error(ViewedError.NoLocationAvailable))
        assertEquals(context.getString(R.string.activation_error_location), message())
        assertEquals(listOf(false, true), listOf(shown(R.id.activation_progress), shown(R.id.activation_retry)))
        // A retry click while resumed reports that the requirements are requested again.
        retry.performClick()
        owner.registry.currentState = Lifecycle.State.DESTROYED
        // After DESTROYED, neither this click nor the next Loading state reaches the listener.
        retry.performClick()
        header.setScreenState(HeaderView.ScreenState.Loading(true))

        // Loading, Step and Error give one progress entry each and the retry click gives the last
        // entry. Nothing is recorded after destruction.
        assertEquals(listOf("progress true", "progress false", "progress false", "requirements"), seen)
    }
}
