/*
 * Runs S65 as a separate JVM process with a file root of its own, feeds its console on standard
 * input and collects its output lines in log. Tests seed the config file and start the process
 * with start or channel, drive it through console and sms, and watch it through answers, await and
 * config. Local ServerSockets play the dispatch server and the meters behind COM ports; every
 * socket goes into open, and after each test they are closed and the process is killed.
 */
package main;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;

/** S65 started as the README starts it, in a JVM of its own, beside a local dispatch server and meters. */
public abstract class ModemTestBase {
    protected static final String TEL = "+79001234567";
    /**
     * nanoTime keeps each test's file root apart.
     */
    protected final File root = new File("target/fs-" + System.nanoTime());
    /**
     * Written by the output reader thread and read by test threads, hence a copy-on-write list.
     */
    protected final List<String> log = new CopyOnWriteArrayList<>();
    protected final List<Closeable> open = new CopyOnWriteArrayList<>();
    private Process modem;

    @After
    public void stop() throws Exception {
        if (modem != null)
            modem.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        for (Closeable c : open)
            c.close();
    }

    /** Seeds the config file (IP1 and IP2 refused on 127.0.0.1, then the given items) and starts S65. */
    protected void start(String config, String... properties) throws IOException {
        root.mkdirs();
        // A port from freePort has no listener, so connecting is refused; IP1 and IP2 both fail
        // unless items in config, written after them, point elsewhere.
        String refused = "127.0.0.1:" + freePort();
        Files.writeString(new File(root, "Config_241125.txt").toPath(),
                "!!pas=CHANGE_ME!ip=" + refused + "!ip2=" + refused + config + "!!!");
        // fs.root points the program at this test's directory; extra properties such as comm.com1
        // follow it.
        List<String> command = new ArrayList<>(List.of("java", "-Dfs.root=" + root));
        command.addAll(Arrays.asList(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
                "--usesystemclassloader", "--propertiesjad", "S65.jad", "main.S65"));
        modem = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Copies every output line into log until the stream ends; errors are merged in by
        // redirectErrorStream.
        new Thread(() -> new BufferedReader(new InputStreamReader(modem.getInputStream())).lines().forEach(log::add)).start();
    }

    /** A network event on the stand-in module's console. */
    protected void console(String line) throws IOException {
        OutputStream in = modem.getOutputStream();
        in.write((line + "\n").getBytes());
        in.flush();
    }

    /** Sends a settings SMS with the right password and returns the answer SMS. */
    protected String sms(String items) throws Exception {
        // Counts the answers before sending, so the reply to this SMS is the one at that index and
        // not an earlier one.
        int answers = answers().size();
        console("sms " + TEL + " !!pas=CHANGE_ME!tel=" + TEL + items + "!!!");
        return answer(answers);
    }

    /** The answer SMS number index (from 0), once it is sent. */
    protected String answer(int index) throws InterruptedException {
        // Waits up to 900 times 100 ms, 90 s; if no answer came, get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 900 && answers().size() <= index; i++)
            Thread.sleep(100);
        return answers().get(index);
    }

    protected List<String> answers() {
        List<String> sms = new ArrayList<>();
        for (String line : log)
            if (line.startsWith("SMS to " + TEL + ": "))
                sms.add(line.substring(9 + TEL.length()));
        return sms;
    }

    protected String await(String text, int seconds) throws InterruptedException {
        // Rescans the whole log every 100 ms, so a line logged before the call also matches.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
            for (String line : log)
                if (line.contains(text))
                    return line;
        throw new AssertionError("no \"" + text + "\" in the log within " + seconds + " s");
    }

    protected String config() throws IOException {
        return Files.readString(new File(root, "Config_241125.txt").toPath());
    }

    protected static int freePort() throws IOException {
        // The socket closes on return, leaving the port free for the program to bind or to refuse.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected ServerSocket listen() throws IOException {
        // Loopback only with a backlog of 5; the 30 s accept timeout ends a test the program never
        // connects to.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        s.setSoTimeout(30000);
        open.add(s);
        return s;
    }

    protected Socket accept(ServerSocket server) throws IOException {
        Socket c = server.accept();
        c.setSoTimeout(40000);
        open.add(c);
        return c;
    }

    /** S65 started with a dispatch server at IP1: the channel it opens. */
    protected Socket channel(String config, String... properties) throws IOException {
        ServerSocket server = listen();
        // This ip item comes after the seeded IP1 and points the channel at this server.
        start("!ip=127.0.0.1:" + server.getLocalPort() + config, properties);
        return accept(server);
    }

    /** Connects to a port that S65 opens, once it is open. */
    protected Socket connect(int port) throws Exception {
        // Retries every 200 ms for 101 attempts, about 20 s, until the program has opened the
        // port; the last refusal is rethrown.
        for (int i = 0;; i++)
            try {
                Socket c = new Socket("127.0.0.1", port);
                c.setSoTimeout(40000);
                open.add(c);
                return c;
            } catch (IOException refused) {
                if (i == 100)
                    throw refused;
                Thread.sleep(200);
            }
    }

    protected static byte[] exchange(Socket c, int... request) throws IOException {
        byte[] bytes = new byte[request.length];
        for (int i = 0; i < request.length; i++)
            bytes[i] = (byte) request[i];
        c.getOutputStream().write(bytes);
        byte[] answer = new byte[4096];
        // Returns what one read brings; at end of stream read gives -1 and copyOf throws
        // NegativeArraySizeException.
        return Arrays.copyOf(answer, c.getInputStream().read(answer));
    }

    /** A meter on a local port: each request it reads gets answer.apply(request), null for silence. */
    protected String meter(Function<byte[], byte[]> answer) throws IOException {
        ServerSocket server = listen();
        new Thread(() -> {
            try {
                // Accepts connections one after another, so a reopened COM port is served again.
                while (true) {
                    Socket c = accept(server);
                    byte[] buffer = new byte[4096];
                    try {
                        // Each read counts as one request, so a request split across reads gets
                        // one answer per piece.
                        for (int n; (n = c.getInputStream().read(buffer)) > 0;) {
                            byte[] reply = answer.apply(Arrays.copyOf(buffer, n));
                            if (reply != null)
                                c.getOutputStream().write(reply);
                        }
                    } catch (IOException closed) {
                        // S65 reopened the port, or the test ended
                    }
                }
            } catch (IOException closed) {
                // the test ended
            }
        }).start();
        // This address is what tests put in comm.comN properties.
        return "127.0.0.1:" + server.getLocalPort();
    }
}
