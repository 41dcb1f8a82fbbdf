/*
 * Implements JavaFileSystem by passing each call straight to the matching java.io File method or
 * file stream, reader or writer constructor.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class JavaFileSystemImpl implements JavaFileSystem {
    /**
     * Only isDirectory and list check for a null argument through Require; the other methods hand
     * the file directly to java.io.
     */
    public boolean isDirectory(File file) {
        Require.neqNull(file, "file");
        return file.isDirectory();
    }

    public InputStream openInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public Reader openReader(File file) throws FileNotFoundException {
        // FileReader decodes with the platform default charset.
        return new FileReader(file);
    }

    public OutputStream openOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public Writer openWriter(
            File file) throws IOException {
        // FileWriter truncates an existing file and encodes with the platform default charset.
        return new FileWriter(file);
    }

    public String[] list(File directory) {
        Require.neqNull(directory, "directory");
        // File.list returns null when the path is not a directory or an I/O error occurs.
        return directory.list();
    }

    public long length(File file) {
        return file.length();
    }

    public long lastModified(File file) {
        return file.lastModified();
    }
}
