package app.textscale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * label and enabled stay null until set, and getEnabled returns the boxed value, so callers must
 * handle null.
 */
public final class ContentHolder {
    private Function0<Unit> callback;
    private Boolean enabled;
    private String label;

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final Function0<Unit> getCallback() {
        return this.callback;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = Boolean.valueOf(enabled);
    }

    public final Boolean getEnabled() {
        return this.enabled;
    }
}
