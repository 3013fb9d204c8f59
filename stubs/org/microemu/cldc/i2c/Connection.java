// Stand-in for the TC65-Smart watchdog controller on the module's I2C bus: every frame "<A...>"
// written to it is answered "{A+}".
package org.microemu.cldc.i2c;

import com.siemens.icm.io.I2cBusConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, I2cBusConnection {
    private final StringBuffer frame = new StringBuffer();
    private final StringBuffer answers = new StringBuffer();

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int read() {
                synchronized (answers) {
                    if (answers.length() == 0)
                        return -1;
                    char c = answers.charAt(0);
                    answers.deleteCharAt(0);
                    return c;
                }
            }

            public int available() {
                return answers.length();
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            public void write(int b) {
                frame.append((char) b);
                if (b == '>') {
                    if (frame.toString().indexOf("<A") != -1)
                        synchronized (answers) {
                            answers.append("{A+}");
                        }
                    frame.setLength(0);
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}
