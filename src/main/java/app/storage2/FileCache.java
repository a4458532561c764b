/*
 * Disk cache that keeps one file per key, named as the key plus ".bin" under a directory handle.
 * put serializes an entry through the injected serializer and writer, and get reads it back
 * through the deserializer.
 */
package app.storage2;

import java.io.File;

import app.core.FileHandle;
import app.core.RandomAccessStorage;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

public final class FileCache implements Cache {

    private final FileHandle fileStore;
    private final Function1<File, RandomAccessStorage> writerFactory;
    private final Function1<CacheEntry, byte[]> serializer;
    private final Function1<File, CacheEntry> deserializer;

    @Override
    public CacheEntry get(final String key) {
        final FileHandle handle = this.fileStore.resolve(key + ".bin");
        FileHandle file = null;
        // A missing file yields null, so get("abc") before any put("abc", ...) finds no "abc.bin"
        // and returns null.
        if(handle.exists()) {
           file = handle;
        }

        return(file != null ? this.deserializer.invoke(file.getFile()) : null);
    }

    @Override
    public void put(final String key, final CacheEntry entry) {
        // Creates the cache directory if needed, so put works on a first run. The earlier file for
        // this key is then deleted before writing.
        this.fileStore.ensureDirectory();
        final FileHandle file = this.fileStore.resolve(key + ".bin");
        file.delete();
        final RandomAccessStorage it = this.writerFactory.invoke(file.getFile());
        Throwable cause = null;

        try {
            final RandomAccessStorage output = it;
            final byte[] bytes = this.serializer.invoke(entry);
            output.write(bytes, 0, bytes.length);
        } catch(Throwable t) {
            cause = t;
            throw t;
        } finally {
            // Closes the writer whether or not the write succeeded. When writing failed,
            // closeFinally keeps the original error and attaches any close error to it as
            // suppressed.
            CloseableKt.closeFinally(it, cause);
        }
    }

    @SuppressWarnings("unchecked")
    public FileCache(final FileHandle fileStore, final Function1<? super File, ? extends RandomAccessStorage> writerFactory, final Function1<? super CacheEntry, byte[]> serializer, final Function1<? super File, CacheEntry> deserializer) {
        super();
        this.fileStore = fileStore;
        this.writerFactory = (Function1<File, RandomAccessStorage>)writerFactory;
        this.serializer = (Function1<CacheEntry, byte[]>)serializer;
        this.deserializer = (Function1<File, CacheEntry>)deserializer;
    }
}
