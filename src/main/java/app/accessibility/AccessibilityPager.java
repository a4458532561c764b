/*
 * Presents a ViewPager2 through the older ViewPager API, so code written against ViewPager can
 * drive it. Selection and current-item calls pass straight to the wrapped ViewPager2. The adapter
 * reports the item count of a PaymentOptionAdapter. Page-change listeners are collected by a
 * dispatcher that is registered with the ViewPager2 when its first listener is added and
 * unregistered when the last is removed, and it forwards each callback to every listener.
 */
package app.accessibility;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.LinkedHashSet;
import java.util.Set;

@SuppressLint({"ViewConstructor"})
public final class AccessibilityPager extends ViewPager {

    private final ViewPager2 pager;
    private final AccessibilityPager.PagerContentAdapter adapter;
    private final AccessibilityPager.PageChangeDispatcher listener;

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    public PagerAdapter getAdapter() {
        return this.adapter;
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        listener.addListener(pageChangeListener);
    }

    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        listener.removeListener(pageChangeListener);
    }

    public AccessibilityPager(ViewPager2 viewPager, PaymentOptionAdapter itemsAdapter) {
        // The ViewPager base is built only from the ViewPager2's context; all paging state lives
        // in the wrapped pager, not in this view.
        super(viewPager.getContext());
        this.pager = viewPager;
        this.adapter = new AccessibilityPager.PagerContentAdapter(itemsAdapter);
        // The dispatcher is not registered yet; that waits for the first addOnPageChangeListener
        // call.
        this.listener = new AccessibilityPager.PageChangeDispatcher(viewPager);
    }

    // Forwards ViewPager2 callbacks to ViewPager.OnPageChangeListener objects in the order they
    // were first added, since the set is a LinkedHashSet; adding the same listener twice keeps a
    // single entry.
    public static final class PageChangeDispatcher extends ViewPager2.OnPageChangeCallback {
        private final ViewPager2 pager;
        private final Set<ViewPager.OnPageChangeListener> listeners;

        public PageChangeDispatcher(ViewPager2 viewPager) {
            this.pager = viewPager;
            this.listeners = new LinkedHashSet<>();
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (ViewPager.OnPageChangeListener listener :  listeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);

            Integer scrollState;
            // ViewPager2 reports idle, dragging and settling as 0, 1 and 2, and each maps to the
            // matching ViewPager constant; any other value leaves scrollState null, and no
            // listener is called.
            switch(state) {
                case 0:
                    scrollState = ViewPager.SCROLL_STATE_IDLE;
                    break;
                case 1:
                    scrollState = ViewPager.SCROLL_STATE_DRAGGING;
                    break;
                case 2:
                    scrollState = ViewPager.SCROLL_STATE_SETTLING;
                    break;
                default:
                    scrollState = null;
            }

            if (scrollState != null) {
                for (ViewPager.OnPageChangeListener iter : listeners) {
                    iter.onPageScrollStateChanged(scrollState.intValue());
                }
            }

        }

        public final void addListener(ViewPager.OnPageChangeListener listener) {
            listeners.add(listener);

            // Register with the ViewPager2 once the first listener arrives
            if (listeners.size() == 1) {
                pager.registerOnPageChangeCallback(this);
            }
        }

        public final void removeListener(ViewPager.OnPageChangeListener listener) {
            listeners.remove(listener);

            // When the set becomes empty, the dispatcher unregisters itself, so the ViewPager2
            // stops calling it until a listener is added again.
            if (listeners.size() == 0) {
                pager.unregisterOnPageChangeCallback(this);
            }
        }
    }


    // Gives ViewPager callers only a page count; getCount asks the PaymentOptionAdapter on every
    // call, so it always reflects that adapter's current size.
    public static final class PagerContentAdapter extends PagerAdapter {
        private final PaymentOptionAdapter items;

        public boolean isViewFromObject(View view, Object object) {
            return true;
        }

        public int getCount() {
            return this.items.getItemCount();
        }

        public PagerContentAdapter(PaymentOptionAdapter paymentOptionAdapter) {
            super();
            this.items = paymentOptionAdapter;
        }
    }
}
