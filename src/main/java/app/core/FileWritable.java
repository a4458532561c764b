/*
 * Declares writing something to a destination File, which may throw IOException.
 */
package app.core;

import java.io.File;
import java.io.IOException;

public interface FileWritable {
    void writeTo(File dest) throws IOException;
}
