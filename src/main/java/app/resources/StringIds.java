package app.resources;

import app.payments.R;

/**
 * Values are copied into each reading class when it is compiled.
 */
public final class StringIds {
    public static final int stringId1 = 2131099735;

    public static final int stringId3 = 2131100328;

    public static final int stringId4 = 2131100335;

    public static final int stringId2 = 2131099796;

    // Names under which the payment screens read their resources; each points at the resource in R.
    public static final int tipDescription = R.string.cardui_tip_description;
    public static final int tipTitle = R.string.cardui_tip_title;
    public static final int totalDescription = R.string.cardui_total_description;
    public static final int totalTitle = R.string.cardui_total_title;
    public static final int pairModeInstructions = R.string.readers_pair_mode_instructions;
}
