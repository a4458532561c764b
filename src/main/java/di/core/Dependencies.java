/*
 * Looks up factories in a string-keyed map and adds them to it. It throws IllegalStateException
 * when a required key is missing or an added key already exists.
 */
package di.core;

import java.util.Map;

public final class Dependencies
{
    public static final <T> Factory<T> require(Map<String, ? extends Factory<?>> map, String key)
    {
        Object object = map.get(key);

        if (object == null)
        {
            throw new IllegalStateException("Dependency " + key + " not found");
        }
        else
        {
            // The generic cast is unchecked, so a factory of the wrong type fails only when its
            // result is used.
            return (Factory<T>) object;
        }
    }

    public static final <T> void register(Map<String, Factory<?>> map, String key, Factory<T> factory)
    {
        // Duplicate keys are rejected, so the first factory registered under a key stays in place.
        if (map.containsKey(key))
        {
            throw new IllegalStateException("Dependency " + key + " already exists");
        }
        else
        {
            map.put(key, factory);
        }
    }
}
