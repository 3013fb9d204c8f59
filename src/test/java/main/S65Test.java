/*
 * End-to-end tests of S65 run as a process: startup and the config file, settings SMS handled at
 * start, on arrival and by the timed sweep, AT items, IP2 fallback and reconnect, the three server
 * commands, server mode, GPIO input changes, watchdog and restart items, and dial-up bridging.
 * Meters answer from lambdas over the bytes they read, and answers are compared as hex with any
 * time byte zeroed.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The jobs of S65, each through the program as its README starts it. */
public class S65Test extends ModemTestBase {
    private static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** The answer in hex, with its byte of the exchange's time (at index time) zeroed. */
    private static String hex(byte[] answer, int time) {
        // A time of 0 zeroes nothing, for answers without a time byte.
        if (time > 0)
            answer[time] = 0;
        return HexFormat.of().formatHex(answer);
    }

    @Test
    public void startLoadsTheConfigAndOpensThePortAndTheChannel() throws Exception {
        channel("!pngmdm=7", "-Dcomm.com1=" + meter(r -> r));
        await("CommConnection opened [comm:com1;baudrate=9600", 10);
        // The stored file keeps the seeded pngmdm and fills the later items with defaults.
        assertTrue(config().contains("!pngmdm=7!pngsrv=9!sleep=off!srvmode=off!portreq=16!!"));
    }

    @Test
    public void smsSettingsComeStoredAtStartByCmtiAndBySweep() throws Exception {
        start("");
        console("sms " + TEL + " !!pas=CHANGE_ME!tel=" + TEL + "!pngmdm=8!!!");
        console("sms " + TEL + " !!pas=CHANGE_ME!tel=" + TEL + "!pngsrv=11!!!");
        assertEquals("+tel=" + TEL + "!+pngmdm=8!", answer(0));
        await("Sms READ ", 1);
        // A wrong password gets no answer SMS.
        console("sms " + TEL + " !!pas=WRONG!tel=" + TEL + "!pngmdm=9!!!");
        assertEquals("+tel=" + TEL + "!pngmdm=8!", sms("!pngmdm=?"));
        // Only two answers so far; answer(2) may wait up to 90 s, enough for the once-a-minute SMS
        // timer.
        assertEquals(2, answers().size());
        assertEquals("+tel=" + TEL + "!+pngsrv=11!", answer(2));
        assertTrue(config().contains("!pngmdm=8!pngsrv=11!"));
    }

    @Test
    public void atCommandInSmsIsAnswered() throws Exception {
        start("");
        // The module's reply to at+creg? comes back after an extra plus.
        assertEquals("+tel=" + TEL + "!++CREG: 0,1!", sms("!at+creg?"));
    }

    @Test
    public void channelTakesIp2WhenIp1FailsAndReconnectsOnNewSettings() throws Exception {
        var ip2 = listen();
        start("!ip2=127.0.0.1:" + ip2.getLocalPort());
        Socket first = accept(ip2);
        String stat = sms("!con=?!stat=?");
        // Con=1 Err=1: IP1 was refused once before IP2 connected.
        assertTrue(stat, stat.contains("!con=tcp!stat=Con=1 Err=1 "));
        var ip1 = listen();
        sms("!ip=127.0.0.1:" + ip1.getLocalPort());
        accept(ip1);
        // The new IP1 item makes the program reconnect there and close the old channel, which the
        // old socket reads as end of stream.
        assertEquals(-1, first.getInputStream().read());
    }

    @Test
    public void command80TriesThreeTimesThenAnswers04() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The meter answers only its third request, so the first exchange succeeds on the third
        // try and the second gets 04 after three silent tries, six requests in all.
        Socket server = channel("", "-Dcomm.com1=" + meter(r -> requests.incrementAndGet() == 3 ? bytes("aabb") : null));
        int[] request = {0x80, 1, 5, 1, 0, 100, 0, 2, 0x11, 0x22};
        assertEquals("8100000002aabb", hex(exchange(server, request), 2));
        assertEquals("8104", hex(exchange(server, request), 0));
        assertEquals(6, requests.get());
    }

    @Test
    public void command82AnswersWhatTheMeterSent() throws Exception {
        Socket server = channel("", "-Dcomm.com1=" + meter(r -> r.length == 2 ? bytes("ccdd") : null));
        // The meter answers only two-byte reads, the 11 22 body.
        assertEquals("830007000002ccdd", hex(exchange(server, 0x82, 7, 1, 5, 2, 0, 100, 0, 2, 0x11, 0x22), 3));
        // a request split over two segments, the next one in the second
        server.getOutputStream().write(bytes("82070105"));
        Thread.sleep(500);
        server.getOutputStream().write(bytes("02006400021122" + "8207010502006400021122"));
        byte[] two = server.getInputStream().readNBytes(16);
        // The second answer's time byte, at 3 + 8, is zeroed here; hex zeroes only the first.
        two[11] = 0;
        assertEquals("830007000002ccdd830007000002ccdd", hex(two, 3));
    }

    @Test
    public void command84StartsASessionWhenTheMeterIsSilent() throws Exception {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        String session = "ff".repeat(24) + "10009001000500" + "3f000000008b31";
        // Silence until the session bytes are heard, the session reply when the heard bytes end
        // with them, and the data reply to the request sent after that.
        Socket server = channel("", "-Dcomm.com1=" + meter(r -> {
            heard.writeBytes(r);
            String all = HexFormat.of().formatHex(heard.toByteArray());
            if (all.endsWith(session))
                return bytes("10009001000000");
            return all.contains(session) ? bytes("1000900100020" + "0b1b2c1c2") : null;
        }));
        assertEquals("8500010002" + "00b1b2c1c2", hex(exchange(server, 0x84, 1, 1, 5, 0, 1, 0, 0xaa, 0xc1, 0xc2), 3));
        // The meter heard the request itself first and the session only after it stayed silent.
        assertTrue(HexFormat.of().formatHex(heard.toByteArray()).startsWith("1000900100010" + "0aac1c2" + session));
    }

    @Test
    public void serverModeTakesTheServersConnection() throws Exception {
        int port = freePort();
        // In server mode IP1's port is where the program listens, and the test connects there as
        // the server.
        start("!srvmode=on!ip=127.0.0.1:" + port, "-Dcomm.com1=" + meter(r -> bytes("aabb")));
        assertEquals("8100000002aabb", hex(exchange(connect(port), 0x80, 1, 5, 1, 0, 100, 0, 1, 0x11), 2));
    }

    @Test
    public void inputChangeReachesTheServerInverted() throws Exception {
        Socket server = channel("!inputgpio=on!invertingpio=on!di=1,2,3");
        await("TCP connected", 10);
        console("gpio 5");
        // Inputs 1,2,3 give mask 7, so the raw 5 arrives inverted as di=2!; exchange with no bytes
        // only reads.
        assertEquals("di=2!", new String(exchange(server)));
    }

    @Test
    public void watchdogStatusStopAndStart() throws Exception {
        start("");
        String answer = sms("!wd=?!wd=off!wd=on");
        // The reply to wd=off already shows stop=1; the reply to wd=on is checked only up to
        // stop=1.
        assertTrue(answer, answer.matches("\\+tel=.*!wd=SmOn stop=0 kOk=\\d+ kErr=0!\\+wd=SmOn stop=1 kOk=\\d+ kErr=0!\\+wd=SmOn stop=1 .*"));
    }

    @Test
    public void restartClearDeletesTheConfigAndRestartsTheModule() throws Exception {
        start("");
        // restart=clear is answered as +restart=on, then the module restarts and the file is
        // deleted.
        assertEquals("+tel=" + TEL + "!+restart=on!", sms("!restart=clear"));
        await("module restart", 10);
        assertFalse(new File(root, "Config_241125.txt").exists());
    }

    @Test
    public void dialUpCallIsBridgedToTheMeterOnlyWithCsdOn() throws Exception {
        int csd = freePort();
        // The bridge uses com0 while the channel uses com1; csd.port is the local port the caller
        // dials.
        start("!csd=off", "-Dcomm.com0=" + meter(r -> bytes("aabb")), "-Dcsd.port=" + csd);
        Socket caller = connect(csd);
        caller.setSoTimeout(4000);
        // With csd=off the call is not answered, so nothing comes back within 4 s.
        assertThrows(SocketTimeoutException.class, () -> exchange(caller, 0x11, 0x22));
        assertTrue(sms("!csd=on").endsWith("+csd=on!"));
        caller.setSoTimeout(20000);
        // After csd=on the call is bridged; exchange sends nothing and only reads the meter's
        // answer relayed over the call.
        assertEquals("aabb", hex(exchange(caller), 0));
    }
}
