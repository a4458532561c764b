/*
 * Abstracts a filesystem path with directory creation, an existence check, deletion and child
 * resolution. The companion acts as a function that wraps a File in a FileHandleImpl.
 */
package app.core;

import kotlin.jvm.functions.Function1;

import java.io.File;

public interface FileHandle {
    final class Companion implements Function1<File, FileHandle> {
        public static final Companion INSTANCE;

        private Companion() {
        }

        @Override
        public FileHandle invoke(File arg) {
            return new FileHandleImpl(arg);
        }

        static {
            INSTANCE = new Companion();
        }
    }

    void ensureDirectory();

    boolean exists();

    void delete();

    FileHandle resolve(String name);

    File getFile();

    Companion Companion = FileHandle.Companion.INSTANCE;
}
