/*
 * Inflates a bottom sheet with a header area, a scrolling content area and a toggle, and fades
 * parts of its chrome as the sheet slides and the content scrolls. The BottomSheetBehavior is
 * looked up only once the view is attached, and a callback is registered on it then. That callback
 * feeds both the slide-driven fades and the expand notification. An ExpandListener bound through
 * bindListener is told each time the sheet reaches STATE_EXPANDED, and it is cleared when its
 * lifecycle owner is destroyed.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleOwner

import app.animation.FadeInterpolator
import app.res.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.android.qrc.ui.observer.LifecycleObserverExtKt.addDestroyCallback

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ActivationBottomSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val headerContainer: ViewGroup
    private val bottomSheetShadow: View
    private val bottomSheetDivider: View
    private val bottomSheetDividerShadow: View
    private val bottomSheetDragIndicator: View
    private val bottomSheetHeaderDivider: View
    private val bottomSheetToggle: View
    private val contentScrollView: NestedScrollView

    /**
     * Assigned only in onAttachedToWindow; the toggle click handler reads it.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        private val interpolator = FadeInterpolator()

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                listener?.onExpanded()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // slideOffset is 1 when expanded and 0 when collapsed, so 1 - offset gives full alpha
            // collapsed and zero alpha expanded; e.g. offset 0.25 gives 0.75 before interpolation.
            // Offsets below 0, while hiding, clamp to 1.
            val lerp = interpolator.getInterpolation(max(0f, min(1f, abs(1f - slideOffset))))
            bottomSheetDragIndicator.alpha = lerp
            bottomSheetShadow.alpha = lerp
        }
    }

    private val scrollCallback = object : NestedScrollView.OnScrollChangeListener {

        private val interpolator = FadeInterpolator()
        // Fixed distance of 40dp in pixels using the system density; at density 2.0 this is 80px.
        private val maxScrollDistance =
            (40 * Resources.getSystem().displayMetrics.density).toInt()

        override fun onScrollChange(
            v: NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        ) {
            // Scroll fraction of the fade distance, e.g. scrollY 40 with 80px gives 0.5; anything
            // past 80px clamps to 1, so the divider is fully swapped for its shadow.
            val distance = abs(scrollY) / maxScrollDistance.toFloat()
            val lerp = interpolator.getInterpolation(max(0f, min(1f, distance)))
            bottomSheetDividerShadow.alpha = lerp
            bottomSheetDivider.alpha = 1f - lerp
        }
    }

    private var listener: ExpandListener? = null

    init {
        inflate(
            context,
            R.layout.view_activation_bottom_sheet,
            this
        )
        headerContainer = findViewById(R.id.header_container)
        bottomSheetShadow = findViewById(R.id.bottom_sheet_shadow)
        bottomSheetDivider = findViewById(R.id.bottom_sheet_divider)
        bottomSheetDividerShadow = findViewById(R.id.bottom_sheet_divider_shadow)
        bottomSheetDragIndicator = findViewById(R.id.bottom_sheet_drag_indicator)
        bottomSheetHeaderDivider = findViewById(R.id.bottom_sheet_header_divider)
        bottomSheetToggle = findViewById(R.id.bottom_sheet_toggle)
        contentScrollView = findViewById(R.id.content_scroll_view)

        contentScrollView.setOnScrollChangeListener(scrollCallback)
        bottomSheetToggle.setOnClickListener {
            // Any state other than expanded, such as collapsed, dragging or settling, is sent to
            // expanded.
            bottomSheetBehavior.state =
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                    BottomSheetBehavior.STATE_COLLAPSED
                else
                    BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // from() requires this view's layout params to be CoordinatorLayout params carrying a
        // BottomSheetBehavior, and throws IllegalArgumentException otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(this)
        bottomSheetBehavior.peekHeight =
            resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback)
    }

    fun bindListener(lifecycleOwner: LifecycleOwner, listener: ExpandListener) {
        // Clears the listener only if it is still the one bound here, so a later binding from
        // another owner survives this owner's destruction.
        addDestroyCallback(lifecycleOwner.lifecycle) {
            if (this.listener == listener) {
                this.listener = null
            }
        }
        this.listener = listener
    }

    fun setContentView(contentView: View) {
        // NestedScrollView holds only one direct child, so a second call throws
        // IllegalStateException.
        contentScrollView.addView(contentView)
    }

    fun setHeaderView(headerView: View) {
        headerContainer.addView(headerView)
    }

    interface ExpandListener {

        fun onExpanded()
    }
}
