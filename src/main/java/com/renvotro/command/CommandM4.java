/*
 * Forwards a request from a GPRS buffer to a meter on the modem's single serial port and writes
 * the reply back into the same buffer, overwriting the request. Comanda_84 prepares the port,
 * frames the request with five header bytes and runs a two-state loop. State 0 sends and reads.
 * The first time no reply arrives, state 1 sends a start sequence and a session request, then
 * returns to state 0 for one more try. AnalyzePackage checks the reply header against the bytes
 * sent and copies the length and payload into ComTCP, and Comanda_84 returns that byte count or 2
 * for the two-byte error form.
 */
package com.renvotro.command;

import ComPort.Com_Port;

import com.renvotro.Utils;

import main.SPG74xException;

/**
 *
 * Инкапсулированные методы работы с SPG74x
 *
 */
public class CommandM4 {

    /**
     * Запрос к счетчику по протоколу M-bus
     * <pre/>
     * ComTCP - буфер, который пришел данные из GPRS
     * Com_P - единственный COM порт модема
     * <p/>
     *
     * return !!!
     * byte ComTCP структура
     * byte 0 - 0x85 - M-bus SPG74x
     * byte 1 - 0x00 (нет ошибки)
     * byte 2 - идентификатор счетчика
     * byte 3 - время выполнения в секундах
     * byte 4 - DL1 (младший байт длины из ответа)
     * byte 5 - DL0 (старший байт длины из ответа)
     * все остальное - полученные байты
     * !!!при ошибке:
     * byte 0 - 0x85
     * byte 1 - код ошибки
     * 0x05 - ошибка при открытии COM порта или при посылке данных
     * 0x09 - не получили ответ на запрос
     * 0x0A - не получили ответ на запрос начала сеанса
     * 0x0D - ответ неполный
     * остальные коды - ошибки разбора ответа
     */
    public static int Comanda_84(byte[] ComTCP, Com_Port Com_P) {
        int Res = 0;
        byte SOH, FRM, ATR;
        // SOH, FRM and ATR are fixed header bytes; NT and ID come from the request, and
        // AnalyzePackage expects all five echoed back in the reply header.
        SOH = 0x10;
        FRM = (byte) 0x90;
        ATR = 0x00;
        byte NT, DL0, DL1, ID;
        boolean initialized = false;
        long ExecutionTime;

        try {
            ExecutionTime = System.currentTimeMillis();
            // Bytes 2 and 3 of the incoming buffer carry the port settings; if the port cannot be
            // prepared, the error form with code 0x05 is written before anything is sent.
            if (!Com_P.Proverka_I_Pereinit_COM_PORTA(ComTCP[2], ComTCP[3], "81n00", false)) {
                ComTCP[0] = (byte) 0x85;
                ComTCP[1] = (byte) 0x05;
                return 2;
            }
            Com_P.controlLines.setDSR(true);
            // Input layout: byte 1 is the meter id, byte 4 is NT, and bytes 5 and 6 are the low
            // and high length bytes.
            ID = ComTCP[1];
            NT = ComTCP[4];
            DL0 = ComTCP[6];
            DL1 = ComTCP[5];
            // Length is byte 6 * 256 + byte 5; for example, byte 5 = 0x10 and byte 6 = 0x01 give
            // 0x0110 = 272.
            int Length = DL0 & 0xff;
            Length <<= 8;
            Length += (DL1 & 0xff);

            // Length + 4 bytes are taken from offset 5: the two length bytes, Length payload bytes
            // and two more; with Length 272 that is bytes 5..280, so ComTCP needs at least Length
            // + 9 bytes or the copy throws into the outer catch with code 0x05.
            byte[] data = new byte[Length + 4];
            for (int i = 0; i < data.length; i++) {
                data[i] = ComTCP[i + 5];
            }
            // The frame is the five header bytes followed by the copied block, so Length 272 gives
            // a 281-byte request.
            byte[] Request = new byte[data.length + 5];
            Request[0] = SOH;
            Request[1] = NT;
            Request[2] = FRM;
            Request[3] = ID;
            Request[4] = ATR;
            for (int i = 0; i < data.length; i++) {
                Request[i + 5] = data[i];
            }

            // State 0 sends the request and reads the reply; state 1 runs the session start at
            // most once, because initialized blocks a second pass.
            int state = 0;
            while (true) {
                switch (state) {
                    case 0:
                        if (!Com_P.SendData(Request, true)) {
                            // Ошибка при передки данных
                            ComTCP[0] = (byte) 0x85;
                            ComTCP[1] = (byte) 0x05;
                            Com_P.controlLines.setDSR(false);
                            return 2;
                        } else {
                            byte[] readData = Com_P.readData(5000);  // Ждем с таймаутом в 5000 милисекунд
                            if (readData != null) {
                                // Elapsed whole seconds are counted from before port setup and
                                // include any session start; stored as one byte, the value wraps
                                // past 255.
                                ExecutionTime = System.currentTimeMillis() - ExecutionTime;
                                ExecutionTime = ExecutionTime / 1000;
                                try {
                                    Res = AnalyzePackage(ComTCP, readData, NT, FRM, ID, ATR);
                                    // AnalyzePackage leaves bytes 1 and 3 unset, so the success
                                    // code and time are written here after it returns.
                                    ComTCP[1] = 0;
                                    ComTCP[3] = (byte) ExecutionTime;
                                    Com_P.controlLines.setDSR(false);
                                    return Res;
                                }
                                catch (SPG74xException ex) {
                                    ComTCP[0] = (byte) 0x85;
                                    ComTCP[1] = (byte)ex.getErrorCode();
                                    Com_P.controlLines.setDSR(false);
                                    return 2;
                                }
                                catch(ArrayIndexOutOfBoundsException pex) {
                                    ComTCP[0] = (byte) 0x85;
                                    ComTCP[1] = (byte)0x0D;
                                    Com_P.controlLines.setDSR(false);
                                    return 2;
                                }
                            } else {   // Не получили ответ
                                // Silence on the first try triggers the session start; silence
                                // after it is final and gives 0x09.
                                if (!initialized) {
                                    state = 1;   // Initialize
                                } else {
                                    // Ошибка при получении данных
                                    ComTCP[0] = (byte) 0x85;
                                    ComTCP[1] = (byte) 0x09;
                                    Com_P.controlLines.setDSR(false);
                                    return 2;
                                }
                            }
                        }
                        break;
                    case 1:
                        // initialization
                        byte[] StartSequence = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                        byte[] msg = {SOH, NT, FRM, ID, ATR, (byte) 0x05, (byte) 0x00, (byte) 0x3f, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                        byte[] SessionRequest = new byte[msg.length + 2];
                        // The CRC comes from Utils.CRC16 over msg with these arguments and is
                        // appended high byte first, making a 14-byte session request.
                        int CRC16 = Utils.CRC16(msg, msg.length - 1, 1);
                        System.arraycopy(msg, 0, SessionRequest, 0, msg.length);
                        SessionRequest[SessionRequest.length - 2] = (byte) (CRC16 >> 8);
                        SessionRequest[SessionRequest.length - 1] = (byte) CRC16;
                        if (!Com_P.SendData(StartSequence, true)) {
                            // Ошибка при передачи данных
                            ComTCP[0] = (byte) 0x85;
                            ComTCP[1] = (byte) 0x05;
                            Com_P.controlLines.setDSR(false);
                            return 2;
                        }
                        // The start sequence and the session request are sent separately, with a
                        // 3-second pause between them.
                        Thread.sleep(3000);
                        if (!Com_P.SendData(SessionRequest, true)) {
                            // Ошибка при передачи данных
                            ComTCP[0] = (byte) 0x85;
                            ComTCP[1] = (byte) 0x05;
                            Com_P.controlLines.setDSR(false);
                            return 2;
                        } else {
                            byte[] readData = Com_P.readData(5000);  // Ждем с таймаутом в 5000 милисекунд
                            // Any non-null reply counts as a started session; its contents are not
                            // checked before the request is resent.
                            if (readData != null) {
                                initialized = true;
                                state = 0;  // go back to TRY
                            } else {   // Не получили ответ
                                ComTCP[0] = (byte) 0x85;
                                ComTCP[1] = (byte) 0x0A;
                                Com_P.controlLines.setDSR(false);
                                return 2;
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            // Any other exception, including an interrupted sleep or a ComTCP too short for the
            // copy, is reported as 0x05.
            ComTCP[0] = (byte) 0x85;
            ComTCP[1] = (byte) 0x05;
            return 2;
        }
    }

    /**
     * Scans for the first 0x10 byte and then requires NT, FRM, ID and ATR in order, throwing 0x04
     * for a wrong NT, 0x0C for a wrong ID and 0x02 for a wrong FRM or ATR or a missing start byte;
     * it writes ComTCP bytes 0, 2, 4 and 5, then the payload from byte 6, and returns the bytes
     * filled.
     */
    static int AnalyzePackage(byte[] ComTCP, byte[] data, byte NT, byte FRM, byte ID, byte ATR) throws SPG74xException, ArrayIndexOutOfBoundsException{
        int i = 0;
        // An empty reply fails on data[0] with an index error, not 0x02.
        while (data[i] != 0x10) {
            if(i >= data.length - 1) throw new SPG74xException(0x02);
            i++;
        }
        if(data[++i] != NT) throw new SPG74xException(0x04);
        if(data[++i] != FRM) throw new SPG74xException(0x02);
        if(data[++i] != ID) throw new SPG74xException(0x0c);
        if(data[++i] != ATR) throw new SPG74xException(0x02);

        ComTCP[0] = (byte) 0x85;
        ComTCP[2] = ID;
        byte DL1 = data[++i];
        ComTCP[4] = DL1;
        byte DL0 = data[++i];
        ComTCP[5] = DL0;
        // The reply length is little-endian like the request: DL1 is the low byte and DL0 the high
        // byte.
        int Length = DL0 & 0x0FF;
        Length <<= 8;
        Length += (DL1 & 0x0ff);

        int dataPos = ++i;
        int RealLength = data.length - dataPos;    // timeout found  or last byte of the data
        int dataLen;
        // The bytes copied are the larger of what remains and Length + 2. With Length 4, 10
        // remaining bytes are all copied, but 5 remaining fall short of 6 and throw on the sixth
        // read.
        if(RealLength > Length + 2)  // There is enough data
            dataLen = RealLength;
        else
            dataLen = Length + 2;
        int j = 0;
        while (i < dataPos + dataLen) {
            ComTCP[6 + j] = data[i];
            i++;
            j++;
        }
        // Six header bytes plus the payload, so 10 copied bytes give 16.
        return j + 6;   //Получили ответ, больше работать ничего не надо
    }

}
