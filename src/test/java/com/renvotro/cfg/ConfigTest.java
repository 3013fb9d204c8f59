/*
 * Exercises Config against a temporary file root: the defaults file written when none exists, the
 * answers of Obrabotat_SMS_Config to set, query and refused items, an at item sent on to the
 * module, and the two restart items. Each test builds a fresh Config in load.
 */
package com.renvotro.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();
    private Config cfg;

    @Before
    public void load() {
        // An empty standard input is set before Config is built, so the module console reads end
        // of input at once.
        System.setIn(new ByteArrayInputStream(new byte[0])); // the stand-in module's console ends at once
        System.setProperty("fs.root", drive.getRoot().getPath());
        cfg = new Config();
    }

    private String file() throws Exception {
        return Files.readString(new File(drive.getRoot(), "Config_241125.txt").toPath());
    }

    @Test
    public void missingFileIsWrittenWithTheDefaults() throws Exception {
        assertEquals("!!pas=CHANGE_ME!ip=203.0.113.1:9004!ip2=203.0.113.2:9004!ipcfg=0!ip2cfg=1800!csd=on!"
                + "apn=internet.beeline.ru!nu=beeline!np=beeline!dns=217.118.66.243!srvapn=corp.apn.example!"
                + "di=1,2,3,4,5,6!inputgpio=off!invertingpio=off!pngmdm=5!pngsrv=9!sleep=off!srvmode=off!portreq=16!!!", file());
    }

    @Test
    public void itemsAreSetQueriedOrRefused() throws Exception {
        // A password that differs only in case is refused with an empty answer.
        assertEquals("", cfg.Obrabotat_SMS_Config("!!pas=change_me!pngmdm=7!!!", false));
        // Per item: + and the item for a stored set, - and the current value for a bad value, the
        // plain value for ?, and err for an unknown item; pngmdm=x answers -pngmdm=5, its default.
        assertEquals("-pngmdm=5!+portreq=12!+di=3,4!di=3,4!+csd=off!csd=off!-foo=err!err!", cfg.Obrabotat_SMS_Config(
                "!!pas=CHANGE_ME!pngmdm=x!portreq=12!di=3,4!di=?!csd=off!csd=?!foo=1!bad!!!", false));
        assertTrue(file().contains("!csd=off!") && file().contains("!di=3,4!") && file().contains("!portreq=12!"));
    }

    @Test
    public void atItemGoesToTheModuleWithItsCaret() {
        // The module's reply to the at item comes back after a plus.
        assertEquals("+^SCPORT: 0!", cfg.Obrabotat_SMS_Config("!!pas=CHANGE_ME!at\\1B\\14scport=\"GPIO1\"!!!", false));
    }

    @Test
    public void restartOnKeepsTheFileAndClearDeletesIt() throws Exception {
        cfg.Obrabotat_SMS_Config("!!pas=CHANGE_ME!restart=on!!!", false);
        // restart=on sets reStart and leaves the file whole, still ending in !!!.
        assertTrue(cfg.reStart && file().endsWith("!!!"));
        cfg.Obrabotat_SMS_Config("!!pas=CHANGE_ME!restart=clear!!!", false);
        assertFalse(new File(drive.getRoot(), "Config_241125.txt").exists());
    }
}
