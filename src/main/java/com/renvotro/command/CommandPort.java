package com.renvotro.command;

import ComPort.Com_Port;

import com.renvotro.Utils;

/**
 *
 * Open the COM_port and send a series and read a series of data...
 *
 */
public class CommandPort {

    /**
     * Read some number of byte on one COM port
     * PortReq от 10 до 29 - обмен в старом стиле с паузой (PortReq - 10) * 500 мс,
     * иначе - количество попыток запроса
     * ComTCP byte:
     * byte 0- идентификатор пакета 0x83
     * byte 1- код ошибки
     * byte 2- идентификатор команды 0x82
     * byte 3- время последнего обмена
     * byte 4- L старший получаемый ответ
     * byte 5- L2 младший
     * byte 6- здесь начинаются полученные данные
     * <p/>
     * !!!при ошибке
     * byte 0- идентификатор пакета 0x83
     * byte 1- код ошибки
     * byte 2- идентификатор команды 0x82
     * <p/>
     * !!!Коды ошибок при команде 0x82
     * 02 - порт не может быть открыт
     * 06 - ошибка при открытии порта
     * 07 - ошибка при подготовке запроса
     * 08 - ошибка при обмене данными
     */
    public static int Commanda_82(byte[] ComTCP, Com_Port Com_P, int PortReq) {
        int Res = 0;
        // The low nibble of ComTCP[3] selects the port settings. ComTCP[2] is the port, and
        // ComTCP[1] is the command id echoed back in the reply.
        byte Parametr_Com_PORTA = (byte) (ComTCP[3] & 0x0F);
        // ErrorCodCath is advanced before each stage, so the catch reports the stage that failed:
        // 0x06 for port setup, 0x07 for request preparation, 0x08 for the exchange, and 0x20 to
        // 0x26 for building the reply.
        byte ErrorCodCath = 0x06;   //Ошибка открытия COM_PORTA, но выясняем ее код выше
        byte Identifikator_Command = ComTCP[1];
        try {
            if (Com_P.Proverka_I_Pereinit_COM_PORTA(ComTCP[2], Parametr_Com_PORTA, "81n00", false)) {    // Если COM PORT открыли, продолжаем
                ErrorCodCath = 0x07;
                long Vremya_Ozhidaniya = ComTCP[4] * 1000;
                int Kol_Byte_Na_Poluch = Utils.ByteToInt(ComTCP[5], ComTCP[6]);
                // The answer is capped at 2500 bytes and the request at 1024 bytes.
                if (Kol_Byte_Na_Poluch > 2500) {
                    Kol_Byte_Na_Poluch = 2500;
                }
                int Kol_Byte_Na_Otsilku = Utils.ByteToInt(ComTCP[7], ComTCP[8]);
                if (Kol_Byte_Na_Otsilku > 1024) {
                    Kol_Byte_Na_Otsilku = 1024;
                }
                byte[] ZaprosS = new byte[Kol_Byte_Na_Otsilku];
                byte[] Otvet_Na_Zapros = null;
                // The request bytes start at ComTCP[9], so ComTCP must hold 9 + request length
                // bytes.
                System.arraycopy(ComTCP, 9, ZaprosS, 0, Kol_Byte_Na_Otsilku);
                long TimeOtveta = System.currentTimeMillis();
                // PortReq from 10 to 29 selects the old-style exchange with a pause of (PortReq -
                // 10) * 500 ms; for example, 12 gives 1000 ms. Any other value is the number of
                // attempts. A value of 0 or less sends nothing and yields an empty reply.
                if (PortReq > 9 && PortReq < 30) {
                    long to2 = (PortReq - 10) * 500;
                    Otvet_Na_Zapros = Com_P.SendReadOldStyle(ZaprosS, Vremya_Ozhidaniya, to2);
                    if (Otvet_Na_Zapros == null) {
                        Res = 0;
                    } else {
                        Res = Otvet_Na_Zapros.length;
                    }
                } else {
                    for (int i = 0; i < PortReq; i++) {
                        // Only the first attempt passes true as the second argument.
                        Com_P.SendData(ZaprosS, i == 0);

                        ErrorCodCath = 0x08;

                        Otvet_Na_Zapros = Com_P.readData(Vremya_Ozhidaniya);

                        if (Otvet_Na_Zapros != null) {
                            Res = Otvet_Na_Zapros.length;
                            break;
                        } else {
                            Res = 0;
                        }
                    }
                }
                ErrorCodCath = 0x20;
                // Longer answers are cut to the requested size. For example, 3000 bytes received
                // with 2500 requested copies 2500.
                if (Res > Kol_Byte_Na_Poluch) {
                    ErrorCodCath = 0x21;
                    Res = Kol_Byte_Na_Poluch;
                }
                // Выясняем сколько секунд ждали
                TimeOtveta = System.currentTimeMillis() - TimeOtveta;
                TimeOtveta = TimeOtveta / 1000;

                ErrorCodCath = 0x26;
                if (Res > 0) {
                    ComTCP[0] = (byte) 0x83;
                    ComTCP[1] = (byte) 0x00;
                    ComTCP[2] = Identifikator_Command;
                    ComTCP[3] = (byte) TimeOtveta;
                    ComTCP[4] = (byte) (Res >> 8);
                    ComTCP[5] = (byte) (Res);
                    System.arraycopy(Otvet_Na_Zapros, 0, ComTCP, 6, Res);
                    return Res + 6;
                } else {
                    // No answer is still reported with error code 0x00 and length 0, in a 6-byte
                    // reply.
                    ComTCP[0] = (byte) 0x83;
                    ComTCP[1] = (byte) 0x00;
                    ComTCP[2] = Identifikator_Command;
                    ComTCP[3] = (byte) TimeOtveta;
                    ComTCP[4] = (byte) (Res >> 8);
                    ComTCP[5] = (byte) (Res);
                    return 6;
                }
            } else {
                // Port setup failed, so the reply is 3 bytes with error 0x02.
                ComTCP[0] = (byte) 0x83;
                ComTCP[1] = (byte) 0x02;
                ComTCP[2] = Identifikator_Command;
                return 3;
            }
        } catch (Exception ex) {
            ComTCP[0] = (byte) 0x83;
            ComTCP[1] = ErrorCodCath;
            ComTCP[2] = Identifikator_Command;
            return 3;
        }
    }

    /**
     * Read some number of byte on one COM port
     * !!!формат входящего пакета
     * byte 0- идентификатор пакета 0x80
     * byte 1- номер порта
     * byte 2- скорость порта (младшие 4 бита), старший бит - признак управления потоком
     * byte 3- время ожидания ответа в сек
     * byte 4- кол-во байт ответа (L эта структура представляется двумя байтами)
     * byte 5- L 2
     * byte 6- кол-во байт запроса (L2)
     * byte 7- L 2
     * byte 8- запрос посылающийся на COM_PORT
     * !!! формат ответного пакета
     * byte 0 - идентификатор пакета 0x81
     * byte 1 - код ошибки
     * byte 2 - время ожидания ответа в сек
     * byte 3 - L старший
     * byte 4 - L младший
     * byte 5-... полученный ответ
     * <p/>
     * !!! при ошибке формат ответного
     * byte 0 - идентификатор пакета 0x81
     * byte 1 - код ошибки
     * <p/>
     * !!!!!Коды ошибки
     * 00 - нет ошибок
     * 02 - нельзя открыть порт
     * 04 - не получили ответа
     * <p/>
     * Запрос посылается до трех раз, пока не будет получен ответ.
     */
    public static int Commanda_80(byte[] ComTCP, Com_Port Com_P) {
        int Res = 0;
        boolean PAIR = (ComTCP[2] & 0x80) != 0;
        // The low nibble of ComTCP[2] selects the port settings, and ComTCP[1] is the port.
        byte Parametr_Com_PORTA = (byte) (ComTCP[2] & 0x0F);
        try {
            if (Com_P.Proverka_I_Pereinit_COM_PORTA(ComTCP[1], Parametr_Com_PORTA, "81n00", false)) {    // Если COM PORT открыли, продолжаем
                long Vremya_Ozhidaniya = ComTCP[3] * 1000;
                int Kol_Byte_Na_Poluch = Utils.ByteToInt(ComTCP[4], ComTCP[5]);
                int Kol_Byte_Na_Otsilku = Utils.ByteToInt(ComTCP[6], ComTCP[7]);
                byte[] ZaprosS = new byte[Kol_Byte_Na_Otsilku];
                byte[] Otvet_Na_Zapros = null;
                System.arraycopy(ComTCP, 8, ZaprosS, 0, Kol_Byte_Na_Otsilku);
                long TimeOtveta = 0;
                // Makes up to three attempts. The timer restarts on each one, so the reported time
                // covers only the last attempt.
                for (int i = 0; i < 3; i++) {
                    TimeOtveta = System.currentTimeMillis();
                    Com_P.SendData(ZaprosS, true);
                    Otvet_Na_Zapros = Com_P.readData(Vremya_Ozhidaniya);
                    if (Otvet_Na_Zapros == null) {
                        Res = 0;
                    } else {
                        Res = Otvet_Na_Zapros.length;
                    }
                    // If the requested answer size is 0, Res is always forced to 0. Every attempt
                    // then counts as unanswered and the reply is 0x04.
                    if (Res > Kol_Byte_Na_Poluch) {
                        Res = Kol_Byte_Na_Poluch;
                    }
                    TimeOtveta = System.currentTimeMillis() - TimeOtveta;
                    TimeOtveta /= 1000;
                    if (Res > 0) {
                        break;
                    }
                }
                if (Res > 0) {
                    // The reply is a 5-byte header followed by the answer, so ComTCP must hold Res
                    // + 5 bytes.
                    ComTCP[0] = (byte) 0x81;
                    ComTCP[1] = (byte) 0x00;
                    ComTCP[2] = (byte) TimeOtveta;
                    ComTCP[3] = (byte) (Res >> 8);
                    ComTCP[4] = (byte) (Res);
                    System.arraycopy(Otvet_Na_Zapros, 0, ComTCP, 5, Res);
                    return Res + 5;
                } else {
                    ComTCP[0] = (byte) 0x81;
                    ComTCP[1] = (byte) 0x04;
                    return 2;
                }
            } else {
                ComTCP[0] = (byte) 0x81;
                ComTCP[1] = (byte) 0x02;
                return 2;
            }
        } catch (Exception ex) {
            // Any exception is reported as 0x02, the same code as a port that cannot be opened.
            ComTCP[0] = (byte) 0x81;
            ComTCP[1] = (byte) 0x02;
            return 2;
        }
    }
}
