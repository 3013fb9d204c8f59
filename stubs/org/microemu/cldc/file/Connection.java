// Stand-in for the TC65 module's flash drive A:: "file:///a:/<name>" (either case) is the file
// <fs.root>/<name>; system property fs.root defaults to "a" in the working folder.
package org.microemu.cldc.file;

import com.siemens.icm.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, FileConnection {
    private static final String DRIVE = "file:///a:/";
    private File file;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.toLowerCase().startsWith(DRIVE))
            throw new IOException("no such drive: " + name);
        file = new File(System.getProperty("fs.root", "a"), name.substring(DRIVE.length()));
        return this;
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        file.getParentFile().mkdirs();
        if (!file.createNewFile())
            throw new IOException("file exists: " + file);
    }

    public void delete() throws IOException {
        if (!file.delete())
            throw new IOException("no file: " + file);
    }

    public void rename(String newName) throws IOException {
        if (!file.renameTo(new File(file.getParentFile(), newName)))
            throw new IOException("cannot rename " + file);
    }

    public long fileSize() throws IOException {
        if (!file.isFile())
            throw new IOException("no file: " + file);
        return file.length();
    }

    public long availableSize() {
        return file.getAbsoluteFile().getParentFile().getUsableSpace();
    }

    public Enumeration list() throws IOException {
        String[] names = file.list();
        if (names == null)
            throw new IOException("no folder: " + file);
        Vector list = new Vector();
        for (String name : names)
            list.addElement(new File(file, name).isDirectory() ? name + "/" : name);
        return list.elements();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    // as on the module, the stream overwrites from byteOffset and appends from the end of the file
    public OutputStream openOutputStream(long byteOffset) throws IOException {
        // Mode rw creates a missing file, whereas JSR-75 throws IOException unless create was
        // called first.
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(Math.min(byteOffset, raf.length()));
        return new OutputStream() {
            public void write(int b) throws IOException {
                raf.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                raf.write(b, off, len);
            }

            public void close() throws IOException {
                raf.close();
            }
        };
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Nothing is closed, so later calls still work, whereas JSR-75 throws
     * ConnectionClosedException after close.
     */
    public void close() {
    }
}
