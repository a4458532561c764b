package app.storage2;

/**
 * Stored reader-update pages by key (FileCache keeps one "{key}.bin" file each).
 */
public interface Cache {

    public CacheEntry get(final String key);

    public void put(final String key, final CacheEntry entry);
}
