/*
 * Declares file operations behind an interface: directory checks, opening streams, readers and
 * writers, listing, size and modification time. Code such as OnDiskPersistenceProvider reaches
 * files through it instead of calling java.io directly.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public interface JavaFileSystem {
    boolean isDirectory(
            File file);

    InputStream openInputStream(
            File file) throws FileNotFoundException;

    Reader openReader(
            File file) throws FileNotFoundException;

    OutputStream openOutputStream(File file) throws FileNotFoundException;

    Writer openWriter(
            File file) throws IOException;

    String[] list(
            File directory);

    long length(
            File file);

    long lastModified(
            File file);
}
