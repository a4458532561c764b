/*
 * App bar behavior whose nested scrolling depends on the given RecyclerView. The app bar joins a
 * scroll only when that list uses a LinearLayoutManager (or a subclass) and its adapter holds more
 * than two items. Otherwise the default AppBarLayout handling is skipped entirely.
 */
package com.zalsavel.payments.android.ui.readers;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class ScrollBehavior extends AppBarLayout.Behavior {

    private final RecyclerView recyclerView;

    // The app bar only reacts to scrolling when the list has more than two items.
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int axes, int type) {
        RecyclerView.LayoutManager layoutMgr = this.recyclerView.getLayoutManager();
        if (layoutMgr != null && layoutMgr instanceof LinearLayoutManager) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            // Example: 2 items gives false and the app bar stays put, while 3 items defers to the
            // default behavior. A null adapter or another kind of layout manager always gives
            // false.
            if (adapter != null && adapter.getItemCount() > 2)
                return super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type);
        }

        return false;
    }

    public ScrollBehavior(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
