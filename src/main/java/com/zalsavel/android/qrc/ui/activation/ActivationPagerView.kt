/*
 * Shows a horizontally swiped set of payment option pages with an indicator below them. setContent
 * loads the pages, shows the indicator only when there is more than one page, and wires the
 * indicator through the AccessibilityPager built once in init. Each page change refreshes the left
 * and right navigation content descriptions. It also reports the position and a last-page flag to
 * the bound PageListener. Whether the indicator's navigation buttons are hidden depends on a
 * resource flag, the font scale and accessibility state, and this is rechecked on every
 * configuration change.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import app.accessibility.AccessibilityPager
import app.accessibility.PaymentOptionAdapter
import app.accessibility.SpanList
import app.res.R
import app.textscale.FontScale
import app.view.AccessibilityHelper
import com.zalsavel.android.qrc.ui.observer.LifecycleObserverExtKt.addDestroyCallback
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator

class ActivationPagerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var listener: PageListener? = null
    private val viewPager: ViewPager2
    private val pagerIndicator: OttoPagerIndicator
    private val adapter: PaymentOptionAdapter
    private val tabMediator: AccessibilityPager

    init {
        inflate(context, R.layout.view_activation_pager, this)

        viewPager = findViewById(R.id.view_pager)
        pagerIndicator = findViewById(R.id.pager_indicator)

        adapter = PaymentOptionAdapter()
        // Kept hidden until setContent knows how many pages there are.
        pagerIndicator.visibility = View.INVISIBLE
        viewPager.adapter = adapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateNavDescriptions()
                // With zero or one page the listener is never called; with 3 pages, position 2
                // reports lastPage true.
                if (adapter.itemCount > 1) {
                    val lastPage = position == adapter.itemCount - 1
                    listener?.onPageSelected(position, lastPage)
                }
            }
        })

        // Created once over the same adapter, so every setContent call reuses it when setting up
        // the indicator.
        tabMediator = AccessibilityPager(viewPager, adapter)

        // Disable over-scroll on the pager's internal RecyclerView
        val recyclerView = viewPager.getChildAt(0)
        if (recyclerView is RecyclerView) {
            recyclerView.overScrollMode = OVER_SCROLL_NEVER
        }

        updateNavigationCta()
    }

    private fun updateNavigationCta() {
        // Navigation buttons are hidden only when the resource asks for it and neither large fonts
        // nor accessibility are on, so those users always keep the buttons.
        pagerIndicator.setHideNavigationCta(
            resources.getBoolean(R.bool.hide_pager_navigation_cta)
                    && !FontScale.isLargeFontScale(context)
                    && !AccessibilityHelper.isAccessibilityEnabled(context)
        )
    }

    private fun updateNavDescriptions() {
        // Position is shown 1-based: currentItem 0 of 4 pages gives "1" and "4".
        val current = (viewPager.currentItem + 1).toString()
        val count = adapter.itemCount.toString()
        pagerIndicator.setNavRightContentDescription(
            context.getString(R.string.pager_nav_right_content_description, current, count)
        )
        pagerIndicator.setNavLeftContentDescription(
            context.getString(R.string.pager_nav_left_content_description, current, count)
        )
    }

    fun bindPageListener(lifecycleOwner: LifecycleOwner, listener: PageListener) {
        // The destroy callback clears the listener only if it is still this one, so a newer
        // binding is left alone.
        addDestroyCallback(lifecycleOwner.lifecycle) {
            if (this.listener == listener) {
                this.listener = null
            }
        }
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Font scale and resource qualifiers can change with configuration, so the button
        // visibility is recomputed.
        updateNavigationCta()
    }

    fun setContent(pages: SpanList) {
        adapter.setDataSource(pages)
        // INVISIBLE rather than GONE keeps the indicator's space in the layout for zero or one
        // page.
        pagerIndicator.visibility = if (adapter.itemCount <= 1) View.INVISIBLE else View.VISIBLE
        pagerIndicator.setupWithViewPager(tabMediator)
        updateNavDescriptions()
    }

    interface PageListener {

        fun onPageSelected(position: Int, lastPage: Boolean)
    }
}
