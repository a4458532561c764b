/*
 * Supplies the link labels for prompts from Android string resources, read through the given
 * Context.
 */
package app.prompts;

import android.content.Context;

import java.util.Map;

import app.accessibility.LinkType;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import resources.Action;

public final class ContextPromptProvider implements PromptProvider {

    private final Context context;

    public ContextPromptProvider(Context context) {
        this.context = context;
    }

    private final String getReadMoreText() {
        return context.getString(Action.read_more);
    }

    @Override
    public Map<LinkType, String> getLinks() {
        LinkType linkType = LinkType.READ_MORE;
        // The map has exactly one entry, READ_MORE, and its text is resolved from the resources
        // again on each call.
        return MapsKt.mapOf(TuplesKt.to(linkType, getReadMoreText()));
    }
}
