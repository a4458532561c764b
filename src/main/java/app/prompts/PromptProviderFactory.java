package app.prompts;

import android.content.Context;

public final class PromptProviderFactory {
    // Creates a PromptProvider bound to the current Android Context.
    public static final PromptProvider create(PromptProvider.PromptProviderHolder promptProviderHolder, Context context) {
        // Each call returns a new provider bound to the given context.
        return new ContextPromptProvider(context);
    }
}
