// Stand-in for the TC65 module's API type: a file on the module's flash drive A: (JSR-75 FileConnection).
package com.siemens.icm.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    boolean exists();

    void create() throws IOException;

    void delete() throws IOException;

    void rename(String newName) throws IOException;

    long fileSize() throws IOException;

    long availableSize();

    Enumeration list() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;
}
