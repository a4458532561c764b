/*
 * Identifies a dependency by class and an optional tag, combining them into a lookup key. For
 * example, String with tag "main" gives java.lang.String#main, and an untagged key is the bare
 * class name.
 */
package di.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KeyTag<T>
{
    private final @NotNull Class<T> type;
    private final @Nullable String tag;
    private final @NotNull String key;

    public KeyTag(@NotNull Class<T> type, @Nullable String tag)
    {
        this.type = type;
        this.tag = tag;
        this.key = tag != null ? type.getName() + "#" + tag : type.getName();
    }

    public KeyTag(@NotNull Class<T> type)
    {
        this(type,null);
    }

    public final @NotNull String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        // Unlike getKey, this prints the raw tag, which shows null when the key is untagged.
        return "KeyTag(type=" + type.getName() + ", tag=" + tag + ')';
    }
}
