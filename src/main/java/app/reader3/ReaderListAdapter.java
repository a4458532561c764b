/*
 * Feeds a RecyclerView with a header, one row per reader item, then a trailing button row.
 * getItemViewType derives the row kind from the position and the current list size, and
 * onBindViewHolder shifts item positions by one for the header. Item rows hand their reader
 * version to the item's own click function. The button row calls the single adapter-wide handler.
 * Badge drawables are animated on bind unless they are already running.
 */
package app.reader3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import app.resources.LayoutIds2;
import app.resources.ViewIds;
import card.reader.DatecsVersion;

import java.util.List;

public final class ReaderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final kotlin.jvm.functions.Function0<kotlin.Unit> clickHandler;
    /**
     * Starts empty, so before setItems the list shows just the header and the button.
     */
    private List<ReaderListAdapter.ListItem> items;

    public ReaderListAdapter(LayoutInflater inflater, kotlin.jvm.functions.Function0<kotlin.Unit> clickHandler) {
        this.inflater = inflater;
        this.clickHandler = clickHandler;
        this.items = kotlin.collections.CollectionsKt.emptyList();
    }

    /**
     * Stores the given list and redraws all rows; the button's position moves with the list size.
     */
    public final void setItems(List<ReaderListAdapter.ListItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder needs no binding. The button is bound again on every bind, which keeps
        // the current handler on recycled holders.
        if (holder instanceof ReaderListAdapter.ItemViewHolder) {
            ((ReaderListAdapter.ItemViewHolder) holder).bind(this.items.get(position - 1));
        } else if (holder instanceof ReaderListAdapter.ButtonViewHolder) {
            ((ReaderListAdapter.ButtonViewHolder) holder).bindClick(this.clickHandler);
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0:
                holder = new ReaderListAdapter.HeaderViewHolder(this.inflater.inflate(LayoutIds2.layoutHeader, parent, false));
                break;
            case 1:
                holder = new ReaderListAdapter.ButtonViewHolder(this.inflater.inflate(LayoutIds2.layoutButton, parent, false));
                break;
            case 2:
                holder = new ReaderListAdapter.ItemViewHolder(this.inflater.inflate(LayoutIds2.layoutItem, parent, false));
                break;
            default:
                // Reached only for a view type other than the three returned by getItemViewType.
                throw new AssertionError();

        }

        return holder;
    }

    // One header row, the items, then one button row
    @Override
    public int getItemCount() {
        // For example, 2 items give 4 rows: the header at 0, items at 1 and 2, and the button at
        // 3.
        return this.items.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = 0;
        } else if (position == this.items.size() + 1) {
            type = 1;
        } else {
            type = 2;
        }

        return type;
    }

    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the action button found by id in the inflated layout; bindClick replaces its listener
     * on every bind.
     */
    public static final class ButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button button;

        public ButtonViewHolder(View view) {
            super(view);
            this.button = (Button) view.findViewById(ViewIds.actionButton);
        }

        public final void bindClick(final kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {

                    callback.invoke();
                }
            });
        }
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView label;
        private final TextView badge;

        public ItemViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(ViewIds.itemIcon);
            this.title = (TextView) view.findViewById(ViewIds.itemTitle);
            this.label = (TextView) view.findViewById(ViewIds.itemLabel);
            this.badge = (TextView) view.findViewById(ViewIds.itemBadge);
        }

        /**
         * Replaces the row's click listener on each bind, so a recycled row reports the version of
         * the item it now shows.
         */
        public final void bind(ReaderListAdapter.ListItem item) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    item.getOnClick().invoke(item.getVersion());
                }
            });
            this.icon.setImageResource(item.getIconRes());
            this.title.setText(item.getTitleRes());
            this.label.setText(item.getLabelRes());
            // A non-null badge replaces the label. Both branches set both views, so a recycled row
            // never shows both.
            if (item.getBadge() != null) {
                this.badge.setText(item.getBadge());
                this.badge.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the label's space in the layout, so the row
                // does not resize when a badge appears.
                this.label.setVisibility(View.INVISIBLE);
                // Puts the badge icon at the start of the badge text. A null icon clears any
                // drawable left from a previous bind.
                this.badge.setCompoundDrawablesWithIntrinsicBounds(item.getBadgeIcon(), null, null, null);
                AnimatedVectorDrawableCompat drawable = item.getBadgeIcon();
                if (drawable != null) {
                    // Starts the animation only if it is not already running, so rebinding does
                    // not restart it midway.
                    drawable = drawable.isRunning() ? null : drawable;
                    if (drawable != null) {
                        drawable.start();

                    }
                }

            } else {
                this.badge.setVisibility(View.INVISIBLE);
                this.label.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Immutable row data. badge and badgeIcon may be null, and a null badge makes the row show its
     * label instead.
     */
    public static final class ListItem {
        private final DatecsVersion version;
        private final kotlin.jvm.functions.Function1<DatecsVersion, kotlin.Unit> onClick;
        private final int iconRes;
        private final int titleRes;
        private final int labelRes;
        private final String badge;
        private final AnimatedVectorDrawableCompat badgeIcon;

        public ListItem(DatecsVersion version, kotlin.jvm.functions.Function1<? super DatecsVersion, kotlin.Unit> onClick, int iconRes, int titleRes, int labelRes, String badge, AnimatedVectorDrawableCompat badgeIcon) {
            this.version = version;
            this.onClick = (kotlin.jvm.functions.Function1<DatecsVersion, kotlin.Unit>) onClick;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.labelRes = labelRes;
            this.badge = badge;
            this.badgeIcon = badgeIcon;
        }

        public final int getLabelRes() {
            return this.labelRes;
        }

        public final String getBadge() {
            return this.badge;
        }

        public final AnimatedVectorDrawableCompat getBadgeIcon() {
            return this.badgeIcon;
        }

        public final kotlin.jvm.functions.Function1<DatecsVersion, kotlin.Unit> getOnClick() {
            return this.onClick;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final DatecsVersion getVersion() {
            return this.version;
        }

        public final int getTitleRes() {
            return this.titleRes;
        }
    }
}
