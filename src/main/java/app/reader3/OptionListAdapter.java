/*
 * Feeds a RecyclerView with a header row followed by one row per option. The caller replaces the
 * whole list through setItems, and each row reports clicks by passing its option id to the shared
 * click handler. Each OptionItem is an immutable bundle of resource ids, colours and an optional
 * animated drawable that OptionViewHolder turns into views. Row positions are shifted by one
 * because the header takes position 0. Every bind sets both the visible and the hidden state of
 * each optional view, because holders are recycled and may still carry a previous option's state.
 */
package app.reader3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import app.resources.LayoutIds2;
import app.resources.ViewIds;

import java.util.List;

public final class OptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final kotlin.jvm.functions.Function1<String, kotlin.Unit> clickHandler;
    /**
     * Starts as an empty list, so before the first setItems call the adapter shows only the header
     * row.
     */
    private List<OptionListAdapter.OptionItem> items;

    public OptionListAdapter(LayoutInflater inflater, kotlin.jvm.functions.Function1<? super String, kotlin.Unit> clickHandler) {
        this.inflater = inflater;
        this.clickHandler = (kotlin.jvm.functions.Function1<String, kotlin.Unit>) clickHandler;
        this.items = kotlin.collections.CollectionsKt.emptyList();
    }

    /**
     * Keeps the list passed in and redraws every row, because no finer change notification is
     * sent.
     */
    public final void setItems(List<OptionListAdapter.OptionItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }


    // One header row followed by the items
    @Override
    public int getItemCount() {
        // For example, 3 items give 4 rows.
        return this.items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header at position 0 and type 1 is an option row; onCreateViewHolder
        // depends on these two values.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder binds nothing. Option rows subtract one for the header, so position 2
        // binds items[1].
        if (holder instanceof OptionListAdapter.OptionViewHolder) {
            ((OptionListAdapter.OptionViewHolder) holder).bind(this.items.get(position - 1), this.clickHandler);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0:
                holder = new OptionListAdapter.OptionHeaderHolder(this.inflater.inflate(LayoutIds2.layoutOptionHeader, parent, false));
                break;
            case 1:
                holder = new OptionListAdapter.OptionViewHolder(this.inflater.inflate(LayoutIds2.layoutOption, parent, false));
                break;
            default:
                // Reached only if a view type other than the two produced by getItemViewType is
                // requested.
                throw new AssertionError();

        }

        return holder;
    }

    /**
     * Looks up its five child views once at construction, so bind only sets values on them.
     */
    public static final class OptionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView subtitle;
        private final ImageView accessoryIcon;
        private final ImageView trailingIcon;

        public OptionViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(ViewIds.optionIcon);
            this.title = (TextView) view.findViewById(ViewIds.optionTitle);
            this.subtitle = (TextView) view.findViewById(ViewIds.optionSubtitle);
            this.accessoryIcon = (ImageView) view.findViewById(ViewIds.optionAccessory);
            this.trailingIcon = (ImageView) view.findViewById(ViewIds.optionTrailingIcon);
        }

        /**
         * Sets a new click listener on every bind, so a recycled row reports the id of the option
         * it now shows and not the one it showed before.
         */
        public final void bind(final OptionListAdapter.OptionItem item, final kotlin.jvm.functions.Function1<? super String, kotlin.Unit> clickHandler) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    clickHandler.invoke(item.getId());
                }
            });
            this.icon.setImageResource(item.getIconRes());
            ImageView iconView = this.icon;
            // The icon's accessibility description is loaded from a string resource through the
            // icon's own context.
            iconView.setContentDescription(iconView.getContext().getString(item.getDescriptionRes()));
            // The title is stripped of a fixed prefix (removePrefix) before it is shown.
            this.title.setText(kotlin.text.StringsKt.removePrefix(item.getTitle(), "Acmepay "));
            this.subtitle.setText(item.getSubtitleRes());
            this.subtitle.setTextColor(item.getTextColor());
            // The description is set even when the accessory is hidden below.
            this.accessoryIcon.setContentDescription(item.getAccessoryDescription());
            // GONE in the else branch removes the accessory from the layout, and it clears any
            // icon left on a recycled holder.
            if (item.getAccessoryRes() != null) {
                this.accessoryIcon.setImageResource(item.getAccessoryRes());
                this.accessoryIcon.setVisibility(View.VISIBLE);
            } else {
                this.accessoryIcon.setVisibility(View.GONE);
            }

            AnimatedVectorDrawableCompat drawable = item.getTrailingDrawable();
            if (drawable != null) {
                this.trailingIcon.setImageDrawable(drawable);
                this.trailingIcon.setVisibility(View.VISIBLE);
                // Starts the animation only if it is not already running, so rebinding a row whose
                // drawable is still animating does not restart it.
                drawable = drawable.isRunning() ? null : drawable;
                if (drawable != null) {
                    drawable.start();

                }
            } else {
                this.trailingIcon.setVisibility(View.GONE);

            }

        }
    }

    public static final class OptionHeaderHolder extends RecyclerView.ViewHolder {
        public OptionHeaderHolder(View view) {
            super(view);
        }
    }

    /**
     * accessoryRes and trailingDrawable may be null; a null value hides the matching view in bind.
     */
    public static final class OptionItem {
        private final String id;
        private final String title;
        private final int iconRes;
        private final int descriptionRes;
        private final int textColor;
        private final int subtitleRes;
        private final Integer accessoryRes;
        private final AnimatedVectorDrawableCompat trailingDrawable;
        private final String accessoryDescription;

        public OptionItem(String id, String title, int iconRes, int descriptionRes, int textColor, int subtitleRes, Integer accessoryRes, AnimatedVectorDrawableCompat trailingDrawable, String accessoryDescription) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
            this.descriptionRes = descriptionRes;
            this.textColor = textColor;
            this.subtitleRes = subtitleRes;
            this.accessoryRes = accessoryRes;
            this.trailingDrawable = trailingDrawable;
            this.accessoryDescription = accessoryDescription;
        }

        public final Integer getAccessoryRes() {
            return this.accessoryRes;
        }

        public final String getAccessoryDescription() {
            return this.accessoryDescription;
        }

        public final int getSubtitleRes() {
            return this.subtitleRes;
        }

        public final int getTextColor() {
            return this.textColor;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final int getDescriptionRes() {
            return this.descriptionRes;
        }

        public final String getTitle() {
            return this.title;
        }

        public final String getId() {
            return this.id;
        }

        public final AnimatedVectorDrawableCompat getTrailingDrawable() {
            return this.trailingDrawable;
        }
    }
}
