package app.http;

import java.util.List;

/**
 * Keeps lists of cookies by URL.
 */
public interface PartStore {

    /**
     * Associates the list with url; getParts reads it back by url.
     */
    void setParts(String url, List<Cookie> parts);

    List<Cookie> getParts(String url);
}
