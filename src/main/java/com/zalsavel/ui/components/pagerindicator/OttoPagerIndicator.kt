/*
 * Lays out a row with a left arrow image, a dot strip that takes the remaining width, and a right
 * arrow image. setupWithViewPager moves the page listener to the new pager and builds one dot per
 * adapter page. It also creates the visible-dot window with every page marked NORMAL. Each page
 * selection runs select, which asks the window for new dot states, applies them to the dots and
 * then refreshes the arrows from the current page and dot count. Arrow clicks shift the pager by
 * one page.
 */
package com.zalsavel.ui.components.pagerindicator

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewpager.widget.ViewPager
import app.payments.R
import app.widget.pager.DotState
import app.widget.pager.OttoPagerIndicator2
import app.widget.pager.OttoPagerIndicatorAttributes
import app.widget.pager.OttoPagerIndicatorVisibleWindow

/**
 * Page dots between a previous and a next button. At most maxVisibleDots dots show; the window of
 * visible dots moves with the selected page (OttoPagerIndicatorVisibleWindow).
 */
class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Supplies maxVisibleDots and both dot colours when setupWithViewPager builds the dots.
     */
    private val attributes = OttoPagerIndicatorAttributes(context.obtainStyledAttributes(attrs, R.styleable.OttoPagerIndicator))
    private val navLeft = ImageView(context)
    private val navRight = ImageView(context)
    private val dotsContainer = LinearLayoutCompat(context)
    private val dots = mutableListOf<OttoPagerIndicator2>()
    /**
     * Stays null until setupWithViewPager runs, and select does nothing while it is null.
     */
    private var window: OttoPagerIndicatorVisibleWindow? = null
    /**
     * While null, the arrow clicks do nothing and updateNavigation treats the current page as 0.
     */
    private var pager: ViewPager? = null
    private var hideNavigationCta = false

    /**
     * Kept in a field so the same instance can be removed from an earlier pager when another pager
     * is set up.
     */
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = select(position)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val navSize = resources.getDimensionPixelSize(R.dimen.heightDefault)
        navLeft.setImageResource(R.drawable.pager_nav_left)
        navRight.setImageResource(R.drawable.pager_nav_right)
        navLeft.scaleType = ImageView.ScaleType.CENTER
        navRight.scaleType = ImageView.ScaleType.CENTER
        // updateNavigation makes this arrow INVISIBLE on the first page, and an invisible view
        // takes no clicks, so a click normally comes only when a previous page exists.
        navLeft.setOnClickListener { pager?.let { it.currentItem = it.currentItem - 1 } }
        navRight.setOnClickListener { pager?.let { it.currentItem = it.currentItem + 1 } }
        dotsContainer.gravity = Gravity.CENTER
        addView(navLeft, LayoutParams(navSize, navSize))
        // A width of 0 with weight 1 gives the dot strip all the width left over after the two
        // fixed-size arrows.
        addView(dotsContainer, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(navRight, LayoutParams(navSize, navSize))
        // With no pager and no dots yet, current is 0 and count is 0, so both arrows start
        // INVISIBLE: 0 > 0 and 0 < -1 are both false.
        updateNavigation()
    }

    /** Follows the pager: one dot per page, the current page's dot selected. */
    fun setupWithViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(pageListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageListener)

        // A pager without an adapter counts as 0 pages, so no dots are built and select only
        // refreshes the arrows.
        val count = viewPager.adapter?.count ?: 0
        dotsContainer.removeAllViews()
        dots.clear()
        // For 3 pages the map is {0→NORMAL, 1→NORMAL, 2→NORMAL}; select reads each dot's state
        // back from window.totalDots after window.select.
        window = OttoPagerIndicatorVisibleWindow(attributes.maxVisibleDots, (0 until count).associateWith { DotState.NORMAL }.toMutableMap())
        // Each dot gets half an unselected diameter on both sides, so neighbouring dots end up one
        // diameter apart.
        val margin = resources.getDimensionPixelSize(R.dimen.unselectedDotDiameter) / 2
        repeat(count) {
            val dot = OttoPagerIndicator2(context)
            dot.setSelectedDotColor(attributes.selectedDotColor)
            dot.setUnSelectedDotColor(attributes.unselectedDotColor)
            dotsContainer.addView(dot, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, 0, margin, 0)
            })
            dots += dot
        }
        // Applies the starting states at once instead of waiting for the next page change.
        select(viewPager.currentItem)
    }

    fun setHideNavigationCta(hide: Boolean) {
        hideNavigationCta = hide
        updateNavigation()
    }

    fun setNavLeftContentDescription(description: String) {
        navLeft.contentDescription = description
    }

    fun setNavRightContentDescription(description: String) {
        navRight.contentDescription = description
    }

    private fun select(position: Int) {
        val window = window ?: return
        if (dots.isEmpty()) return updateNavigation()
        window.select(position)
        dots.forEachIndexed { index, dot ->
            val state = window.totalDots[index] ?: DotState.HIDDEN
            dot.setState(state)
            // GONE rather than INVISIBLE, so hidden dots take no space and the centred strip
            // closes up around the visible ones.
            dot.visibility = if (state == DotState.HIDDEN) View.GONE else View.VISIBLE
        }
        updateNavigation()
    }

    private fun updateNavigation() {
        val current = pager?.currentItem ?: 0
        val count = dots.size
        // INVISIBLE at an end keeps the arrow's space, so the dot strip does not shift; only
        // hideNavigationCta removes the arrow with GONE.
        navLeft.visibility = when {
            hideNavigationCta -> View.GONE
            current > 0 -> View.VISIBLE
            else -> View.INVISIBLE
        }
        navRight.visibility = when {
            hideNavigationCta -> View.GONE
            // With 5 dots, page 3 gives 3 < 4 and a VISIBLE arrow, while page 4 gives 4 < 4 and an
            // INVISIBLE one.
            current < count - 1 -> View.VISIBLE
            else -> View.INVISIBLE
        }
    }
}
