// Stand-in for the TC65 module's serial ports ASC0/ASC1: "comm:com<N>;..." is a TCP connection to the
// host:port in system property comm.com<N> (a meter simulator, or ser2net in front of a real port).
package org.microemu.cldc.comm;

import com.siemens.icm.io.CommConnectionControlLines;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;
import org.microemu.cldc.ClosedConnection;

/**
 * Options in the name other than baudrate are ignored, and the rate is only stored, whereas
 * CommConnection sets them on the port.
 */
public class Connection implements ClosedConnection, CommConnection, CommConnectionControlLines {
    private Socket socket;
    private int baudRate;
    private boolean dsr, ring;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String port = name.substring("comm:".length()).split(";")[0];
        String address = System.getProperty("comm." + port);
        if (address == null)
            throw new IOException("no such port: " + port);
        for (String option : name.split(";"))
            if (option.startsWith("baudrate="))
                baudRate = Integer.parseInt(option.substring("baudrate=".length()));
        int colon = address.lastIndexOf(':');
        socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        return this;
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public void setDSR(boolean SignalState) {
        dsr = SignalState;
    }

    public void setRING(boolean SignalState) {
        ring = SignalState;
    }

    /**
     * DTR is not read from a device: it counts as raised while the socket is open.
     */
    public boolean getDTR() {
        return !socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }
}
