/*
 * Immutable holder that pairs a cache key and a tag with a list of records, as the cache stores
 * and returns them.
 */
package app.storage2;

import java.util.List;

import card.reader.Record;

public final class CacheEntry {

    private final String key;
    private final List<Record> pages;
    private final String tag;

    public final List<Record> getPages() {
        return(this.pages);
    }

    public final String getKey() {
        return(this.key);
    }

    public final String getTag() {
        return(this.tag);
    }

    @SuppressWarnings("unchecked")
    public CacheEntry(final String key, final List<? extends Record> pages, final String tag) {
        super();
        this.key = key;
        // The caller's list is kept as it is, without a copy. The cast only widens the element
        // type for reading.
        this.pages = (List<Record>)pages;
        this.tag = tag;
    }
}
