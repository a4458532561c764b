/*
 * Names the link provider used for prompts. PROMPTS is an empty holder that
 * PromptProviderFactory.create takes but ignores when it builds a ContextPromptProvider.
 */
package app.prompts;

import app.accessibility.LinkProvider;

public interface PromptProvider extends LinkProvider {

    public static final PromptProviderHolder PROMPTS = PromptProviderHolder.INSTANCE;

    // Singleton companion holder.
    public final class PromptProviderHolder {
        public static final PromptProviderHolder INSTANCE = new PromptProviderHolder();

        private PromptProviderHolder() {
        }
    }
}
