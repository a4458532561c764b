package app.res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    public static final int maxVisibleDots = R.styleable.OttoPagerIndicator_maxVisibleDots;
    public static final int selectedDotColor = R.styleable.OttoPagerIndicator_selectedDotColor;
    public static final int unselectedDotColor = R.styleable.OttoPagerIndicator_unselectedDotColor;
    public static final int animated = R.styleable.OttoPagerIndicator_animated;
    public static final int primaryText = R.styleable.OttoPagerIndicator_primaryText;
    public static final int secondaryText = R.styleable.OttoPagerIndicator_secondaryText;

    private AttributeIds() {
    }
}
