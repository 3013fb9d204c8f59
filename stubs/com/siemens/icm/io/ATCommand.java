// Stand-in for the TC65 module's AT command interpreter: one simulated module shared by all instances.
// It answers with echo on, stores SMS, prints the SMS it sends on standard output, and takes network
// events one a line on standard input (or from network(line)): "sms <number> <text>", "gpio <value>".
// With system property csd.port, a TCP connection to 127.0.0.1:<csd.port> is an incoming data call.
package com.siemens.icm.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Commands the stub does not recognise, including malformed ones, are answered OK and do nothing,
 * whereas the module carries each one out and answers ERROR where it cannot.
 */
public class ATCommand {
    private static final int CAPACITY = 25;
    private static final Vector<ATCommand> instances = new Vector<ATCommand>();
    private static final TreeMap<Integer, String[]> stored = new TreeMap<Integer, String[]>();
    private static int sent;
    // the data call: its socket, the caller's bytes, and whether it is answered
    private static Socket call;
    private static PipedInputStream callData;
    private static boolean answered;

    static {
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (console.ready()) // what came while the module was off is there when it starts
                network(console.readLine());
        } catch (IOException e) {
            // no console
        }
        daemon(new Runnable() {
            public void run() {
                try {
                    for (String line; (line = console.readLine()) != null;)
                        network(line);
                } catch (IOException e) {
                    // no console
                }
            }
        });
        if (System.getProperty("csd.port") != null)
            daemon(new Runnable() {
                public void run() {
                    calls(Integer.parseInt(System.getProperty("csd.port")));
                }
            });
    }

    private final Vector<ATCommandListener> listeners = new Vector<ATCommandListener>();
    private String smsTo;
    // the answered call of this instance, and its data while in data mode
    private volatile Socket myCall;
    private volatile PipedInputStream myData;

    /**
     * csdSupport is ignored here, so any instance can answer a data call, whereas the module's API
     * ties data calls to an instance made with csdSupport true.
     */
    public ATCommand(boolean csdSupport) throws ATCommandFailedException {
        instances.addElement(this);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** A network event, as read from the console: "sms <number> <text>" or "gpio <value>". */
    public static void network(String line) {
        String[] words = line.trim().split(" ", 3);
        if (words[0].equals("sms") && words.length == 3) {
            int index = 0;
            synchronized (stored) {
                for (int i = 1; i <= CAPACITY && index == 0; i++)
                    if (!stored.containsKey(i))
                        index = i;
                if (index == 0)
                    return;
                String date = new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date()) + "+00";
                stored.put(index, new String[] {words[1], date, words[2]});
            }
            event("+CMTI: \"MT\"," + index + "\r\n");
        } else if (words[0].equals("gpio") && words.length == 2)
            event("^SCPOL: 0," + words[1] + "\r\n");
    }

    private static void event(String urc) {
        for (ATCommandListener listener : listeners())
            listener.ATEvent(urc);
    }

    private static Vector<ATCommandListener> listeners() {
        Vector<ATCommandListener> all = new Vector<ATCommandListener>();
        for (ATCommand instance : new Vector<ATCommand>(instances))
            all.addAll(instance.listeners);
        return all;
    }

    // incoming data calls, one at a time
    private static void calls(int port) {
        try {
            ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            while (true) {
                Socket caller = server.accept();
                PipedOutputStream toModule = new PipedOutputStream();
                synchronized (ATCommand.class) {
                    call = caller;
                    callData = new PipedInputStream(toModule, 4096);
                }
                for (ATCommandListener listener : listeners())
                    listener.RINGChanged(true);
                event("RING\r\n");
                InputStream in = caller.getInputStream();
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = in.read(buffer)) > 0;)
                        toModule.write(buffer, 0, n);
                } catch (IOException e) {
                    // the call was closed here
                }
                toModule.close();
                caller.close();
                synchronized (ATCommand.class) {
                    call = null;
                    answered = false;
                }
                for (ATCommandListener listener : listeners()) {
                    listener.DCDChanged(false);
                    listener.CONNChanged(false);
                }
            }
        } catch (IOException e) {
            System.out.println("csd.port: " + e);
        }
    }

    public String send(String command) throws ATCommandFailedException {
        String line = command.trim();
        String at = line.toUpperCase();
        String answer;
        if (smsTo != null && command.endsWith("\u001a")) {
            System.out.println("SMS to " + smsTo + ": " + command.substring(0, command.length() - 1));
            smsTo = null;
            answer = "\r\n+CMGS: " + (++sent) + "\r\n\r\nOK\r\n";
        } else if (smsTo != null) {
            answer = "\r\n> ";
        } else if (!at.startsWith("AT")) {
            answer = "\r\nERROR\r\n";
        } else if (at.startsWith("AT+CMGS=\"")) {
            smsTo = line.substring(9, line.indexOf('"', 9));
            answer = "\r\n> ";
        } else if (at.startsWith("AT+CMGR=")) {
            String[] sms;
            synchronized (stored) {
                sms = stored.get(index(at));
            }
            answer = sms == null ? "\r\nOK\r\n" : "\r\n+CMGR: " + header(sms) + "\r\n\r\nOK\r\n";
        } else if (at.startsWith("AT+CMGD=")) {
            synchronized (stored) {
                stored.remove(index(at));
            }
            answer = "\r\nOK\r\n";
        } else if (at.startsWith("AT+CMGL")) {
            StringBuffer list = new StringBuffer();
            synchronized (stored) {
                for (Map.Entry<Integer, String[]> sms : stored.entrySet())
                    list.append("\r\n+CMGL: ").append(sms.getKey()).append(',').append(header(sms.getValue()));
            }
            answer = list + "\r\n\r\nOK\r\n";
        } else if (at.startsWith("AT^SLMS")) {
            answer = "\r\n^SLMS: \"MT\"," + CAPACITY + "," + stored.size() + "\r\n\r\nOK\r\n";
        } else if (at.startsWith("AT+CREG?")) {
            // Registration is always reported as registered to the home network, whereas the
            // module reports its actual network state.
            answer = "\r\n+CREG: 0,1\r\n\r\nOK\r\n";
        } else if (at.startsWith("AT+GSN")) {
            // The serial number comes from system property imei, or fifteen zeros, instead of the
            // module's own IMEI.
            answer = "\r\n" + System.getProperty("imei", "000000000000000") + "\r\n\r\nOK\r\n";
        } else if (at.startsWith("AT^SCPORT=")) {
            answer = "\r\n^SCPORT: 0\r\n\r\nOK\r\n";
        } else if (at.startsWith("AT+CFUN=1,1")) {
            // The restart is only printed: stored messages and any call survive it, whereas the
            // module resets and the Java application stops.
            System.out.println("module restart");
            answer = "\r\nOK\r\n";
        } else if (at.equals("ATA")) {
            synchronized (ATCommand.class) {
                if (call != null && !answered) {
                    answered = true;
                    myCall = call;
                    myData = callData;
                }
            }
            // The connect speed is always 9600, whereas the module reports the rate of the actual
            // call.
            answer = myData != null ? "\r\nCONNECT 9600\r\n" : "\r\nNO CARRIER\r\n";
        } else if (at.equals("ATH")) {
            hangUp();
            answer = "\r\nOK\r\n";
        } else {
            answer = "\r\nOK\r\n";
        }
        return command + answer;
    }

    private static int index(String at) {
        int start = at.indexOf('=') + 1, end = start;
        while (end < at.length() && Character.isDigit(at.charAt(end)))
            end++;
        return end > start ? Integer.parseInt(at.substring(start, end)) : 0;
    }

    private static String header(String[] sms) {
        return "\"REC UNREAD\",\"" + sms[0] + "\",,\"" + sms[1] + "\"\r\n" + sms[2];
    }

    private void hangUp() {
        try {
            if (myCall != null)
                myCall.close();
        } catch (IOException e) {
            // already closed
        }
        myCall = null;
        myData = null;
    }

    public boolean getRING() {
        synchronized (ATCommand.class) {
            return call != null && !answered;
        }
    }

    public void breakConnection() {
        myData = null;
    }

    public InputStream getDataInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                PipedInputStream in = myData;
                return in == null ? -1 : in.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                PipedInputStream in = myData;
                return in == null ? -1 : in.read(b, off, len);
            }

            public int available() throws IOException {
                PipedInputStream in = myData;
                return in == null ? 0 : in.available();
            }
        };
    }

    public OutputStream getDataOutputStream() {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                Socket to = myData != null ? myCall : null;
                if (to == null)
                    throw new IOException("no data call");
                to.getOutputStream().write(b, off, len);
            }
        };
    }

    public void addListener(ATCommandListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(ATCommandListener listener) {
        listeners.removeElement(listener);
    }

    public void release() {
        instances.removeElement(this);
    }
}
