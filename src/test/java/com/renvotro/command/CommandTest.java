/*
 * Tests the command helpers: AnalyzePackage frame checks and their error codes, CRC16 of a session
 * request, the two Commanda_82 retry modes chosen by PortReq, and a Com_Port that keeps its
 * connection when set again to unchanged settings. The COM port is a local socket named by the
 * comm.com1 property and served by the meter helper.
 */
package com.renvotro.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ComPort.Com_Port;

import com.renvotro.Utils;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import main.ModemTestBase;
import main.SPG74xException;

import org.junit.Test;

public class CommandTest extends ModemTestBase {
    @Test
    public void analyzePackageChecksTheHeaderAfterSoh() throws Exception {
        byte[] frame = {0x7f, 0x10, 0, (byte) 0x90, 1, 0, 1, 0, 0x55, (byte) 0xc1, (byte) 0xc2};
        byte[] out = new byte[16];
        // A well-formed frame yields 9 bytes in out.
        assertEquals(9, CommandM4.AnalyzePackage(out, frame, (byte) 0, (byte) 0x90, (byte) 1, (byte) 0));
        assertEquals("850001000100" + "55c1c2", HexFormat.of().formatHex(out, 0, 9));
        // Each pair is the byte index to corrupt, set to 0x33, and the error code expected for it.
        int[][] wrongByteAndCode = {{1, 0x02}, {2, 0x04}, {3, 0x02}, {4, 0x0c}, {5, 0x02}};
        for (int[] c : wrongByteAndCode) {
            byte[] bad = frame.clone();
            bad[c[0]] = 0x33;
            try {
                CommandM4.AnalyzePackage(out, bad, (byte) 0, (byte) 0x90, (byte) 1, (byte) 0);
                fail();
            } catch (SPG74xException e) {
                assertEquals(c[1], e.getErrorCode());
            }
        }
        // shorter than its length says: incomplete (0x0D)
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> CommandM4.AnalyzePackage(out, Arrays.copyOf(frame, 10), (byte) 0, (byte) 0x90, (byte) 1, (byte) 0));
    }

    @Test
    public void crc16OfTheM4SessionRequest() {
        byte[] session = HexFormat.of().parseHex("100090010005003f00000000");
        // Masked to 16 bits, so a sign-extended return still matches.
        assertEquals(0x8b31, Utils.CRC16(session, 11, 1) & 0xffff);
    }

    @Test
    public void command82PortReqPausesOldStyleOrCountsTries() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The meter answers only every third request it reads.
        System.setProperty("comm.com1", meter(r -> requests.incrementAndGet() % 3 == 0 ? new byte[] {0x55} : null));
        Com_Port port = new Com_Port();
        byte[] request = Arrays.copyOf(new byte[] {(byte) 0x82, 7, 1, 5, 2, 0, 100, 0, 1, 0x11}, 2506);
        long start = System.currentTimeMillis();
        // 10..29: the request again every (PortReq - 10) * 500 ms until answered, for the whole wait
        assertEquals(7, CommandPort.Commanda_82(request.clone(), port, 11));
        // With PortReq 11 repeats come every 500 ms, so request 3 is answered well inside 3 s.
        assertTrue(requests.get() == 3 && System.currentTimeMillis() - start < 3000);
        // else PortReq tries, each waiting the whole time
        assertEquals(6, CommandPort.Commanda_82(request.clone(), port, 2));
        // With PortReq 2 there are two tries, requests 4 and 5, neither a multiple of three; both
        // stay silent and the result is 6, the answer header with no data.
        assertEquals(5, requests.get());
        port.Close();
    }

    @Test
    public void sameSettingsWithFlowControlKeepThePortOpen() throws Exception {
        ServerSocket meter = listen();
        System.setProperty("comm.com1", "127.0.0.1:" + meter.getLocalPort());
        Com_Port port = new Com_Port();
        // The first connection is the one Com_Port opens when constructed.
        accept(meter);
        assertTrue(port.Proverka_I_Pereinit_COM_PORTA((byte) 1, (byte) 5, "81n11", false));
        // The first call changes the settings, so the port reconnects once.
        accept(meter);
        meter.setSoTimeout(1000);
        assertTrue(port.Proverka_I_Pereinit_COM_PORTA((byte) 1, (byte) 5, "81n11", false));
        // The call with identical settings keeps that connection: no new one arrives within a
        // second.
        assertThrows(SocketTimeoutException.class, () -> accept(meter));
        port.Close();
    }
}
