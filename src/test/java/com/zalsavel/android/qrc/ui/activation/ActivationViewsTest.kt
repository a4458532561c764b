/*
 * Exercises the activation screen's pager and bottom sheet inside a real activity sized by the
 * Config qualifier. The pager test binds a page listener under a lifecycle owner and feeds it
 * three pages. It then checks the indicator's arrow descriptions as pages change, and checks that
 * selections stop reaching the listener once the owner is destroyed. The sheet test hosts the
 * sheet in a CoordinatorLayout with a BottomSheetBehavior and expands it through its toggle. It
 * then scrolls the sheet's content to check how the divider and its shadow cross-fade.
 */
package com.zalsavel.android.qrc.ui.activation

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager2.widget.ViewPager2
import app.accessibility.Span
import app.accessibility.SpanList
import app.res.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The activation screen's pager and bottom sheet (BaseActivationFragment's views). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ActivationViewsTest {

    /**
     * setup() takes the activity through resume; both tests use it as the views' context, and the
     * sheet test also replaces its content view.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * A lifecycle owner that starts out RESUMED, so bindings are live at once; a test ends a
     * binding by moving the registry to DESTROYED.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /**
     * The same Span serves as every page; the assertions depend only on how many pages there are.
     */
    private val page = Span(R.string.dismiss_login_title, R.drawable.dismiss_taptopayimg)

    @Test
    fun pagerTellsTheSelectedPageAndTheLastOneAndDescribesItsNavigation() {
        val pager = ActivationPagerView(activity)
        val indicator = pager.findViewById<OttoPagerIndicator>(R.id.pager_indicator)
        val viewPager = pager.findViewById<ViewPager2>(R.id.view_pager)
        val owner = Owner()
        // Records each (position, lastPage) pair in the order the listener receives it.
        val selected = mutableListOf<Pair<Int, Boolean>>()
        pager.bindPageListener(owner, object : ActivationPagerView.PageListener {
            override fun onPageSelected(position: Int, lastPage: Boolean) {
                selected += position to lastPage
            }
        })

        // With three pages the indicator shows, and its child at index 2 describes moving on from
        // page 1 of 3.
        pager.setContent(SpanList(listOf(page, page, page)))
        assertEquals(View.VISIBLE, indicator.visibility)
        assertEquals("Next page, page 1 of 3", indicator.getChildAt(2).contentDescription)
        // Passing false for smooth scrolling selects the page at once with no animation to wait
        // for; moving to 1 and then 2 yields (1, false) and (2, true).
        viewPager.setCurrentItem(1, false)
        viewPager.setCurrentItem(2, false)
        assertEquals("Previous page, page 3 of 3", indicator.getChildAt(0).contentDescription)
        owner.registry.currentState = Lifecycle.State.DESTROYED
        viewPager.setCurrentItem(0, false)
        assertEquals(listOf(1 to false, 2 to true), selected)

        // A single page leaves the indicator INVISIBLE rather than visible.
        val single = ActivationPagerView(activity).apply { setContent(SpanList(listOf(page))) }
        assertEquals(View.INVISIBLE, single.findViewById<View>(R.id.pager_indicator).visibility)
    }

    @Test
    fun bottomSheetOpensOnItsToggleTellsWhenExpandedAndSwapsItsDividerAsTheContentScrolls() {
        val sheet = ActivationBottomSheetView(activity)
        activity.setContentView(CoordinatorLayout(activity).apply {
            // The behavior is set on the layout params, which is where BottomSheetBehavior.from
            // looks it up later.
            addView(sheet, CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { behavior = BottomSheetBehavior<View>() })
        })
        // Content 5000px tall is far taller than the 640dp screen, so the content scroll view has
        // room to scroll.
        sheet.setContentView(View(activity).apply { minimumHeight = 5000 })
        val expanded = mutableListOf<String>()
        sheet.bindListener(Owner(), object : ActivationBottomSheetView.ExpandListener {
            override fun onExpanded() {
                expanded += "expanded"
            }
        })
        // Lets the pending layout pass run so the behavior has settled when its state is read.
        ShadowLooper.idleMainLooper()
        val behavior = BottomSheetBehavior.from<View>(sheet)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)

        sheet.findViewById<View>(R.id.bottom_sheet_toggle).performClick()
        // Advancing the clock by a second lets the settling animation end before the state is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        assertEquals(listOf("expanded"), expanded)
        // Once the sheet is expanded, the drag indicator is faded out entirely.
        assertEquals(0f, sheet.findViewById<View>(R.id.bottom_sheet_drag_indicator).alpha, 0.01f)

        val divider = sheet.findViewById<View>(R.id.bottom_sheet_divider)
        val shadow = sheet.findViewById<View>(R.id.bottom_sheet_divider_shadow)
        val scroll = sheet.findViewById<NestedScrollView>(R.id.content_scroll_view)
        // Converts 40dp to pixels. At a density of 2 that is 80px, so scrolling to 40px should
        // leave both divider views near alpha 0.5.
        val fadeDistance = 40 * android.content.res.Resources.getSystem().displayMetrics.density
        scroll.scrollTo(0, (fadeDistance / 2).toInt())
        assertEquals(0.5f, shadow.alpha, 0.05f)
        assertEquals(0.5f, divider.alpha, 0.05f)
        // Three times the fade distance is past its end, so the values clamp: the shadow is fully
        // shown and the divider is hidden.
        scroll.scrollTo(0, (fadeDistance * 3).toInt())
        assertEquals(listOf(1f, 0f), listOf(shadow.alpha, divider.alpha))
    }
}
