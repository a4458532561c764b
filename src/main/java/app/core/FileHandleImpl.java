/*
 * Implements FileHandle directly on java.io.File, computing the absolute path once at
 * construction.
 */
package app.core;

import java.io.File;

public final class FileHandleImpl implements FileHandle {
    private final String absolutePath;
    private final File file;

    @Override
    public void ensureDirectory() {
        // Creates the directory and any missing parents only when nothing exists at the path.
        if (!this.file.exists()) {
            this.file.mkdirs();
        }
    }

    @Override
    public void delete() {
        // Deletes only when present; File.delete removes a directory only if it is empty.
        if (this.file.exists()) {
            this.file.delete();
        }
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    @Override
    public FileHandle resolve(String name) {
        // Builds the child path without touching the disk, so the child need not exist.
        File child = new File(this.file, name);
        return new FileHandleImpl(child);
    }


    public FileHandleImpl(File file) {
        this.file = file;
        this.absolutePath = this.file.getAbsolutePath();
    }

    @Override
    public File getFile() {
        return this.file;
    }
}
