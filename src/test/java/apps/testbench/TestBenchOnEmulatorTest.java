/*
 * Builds a repository in a temporary folder and points the Test Bench's default.cfg in
 * Application.jarDir at it. It then opens the Test Bench from the emulator's second menu and plays
 * the list on the emulator. The first test is ended by a write to 0xd7ff, the second gets no such
 * write and must time out, and the third has no file. Afterwards the REU that the second test
 * asked for must be out.
 */
package apps.testbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import model.commodore64.Emulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ui.Application;
import ui.ApplicationInitiator;

/**
 * The Test Bench opened from the emulator's menu runs its tests on the emulator.
 */
public class TestBenchOnEmulatorTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playRunsEachTestOnTheEmulator() throws Exception {
        File repository = folder.getRoot();
        Files.write(new File(repository, "testbench.sh").toPath(), new byte[0]);
        Files.write(new File(repository, "pass.prg").toPath(), new byte[]{0, (byte) 0xc0, 1});
        Files.write(new File(repository, "slow.prg").toPath(), new byte[]{0, (byte) 0xc0, 2});
        // Fields are directory, program, kind, limit and an optional option; gone.prg is never
        // written.
        Files.write(new File(repository, "c64-testlist.in").toPath(), "./,pass.prg,exitcode,1000\n./,slow.prg,exitcode,1000,reu512k\n./,gone.prg,exitcode,1000\n".getBytes());
        File config = new File(Application.jarDir, "Testbench/default.cfg");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("TestBench Config Version 2.0\n" + repository + "\n").getBytes());

        Emulator emulator = new Emulator();
        JMenuItem open = emulator.pla.mainDisplay.frame.getJMenuBar().getMenu(1).getItem(0);
        SwingUtilities.invokeAndWait(open::doClick);
        // The Application that the click created sits in ApplicationInitiator's private field, so
        // it is read by reflection.
        Field application = ApplicationInitiator.class.getDeclaredField("application");
        application.setAccessible(true);
        TestBench testBench = (TestBench) application.get(open);
        JMenuItem play = testBench.frame.getJMenuBar().getMenu(0).getItem(0);
        SwingUtilities.invokeAndWait(play::doClick);
        // Polls until the first test is playing; String.valueOf lets a null status compare as
        // "null".
        while (testBench.currentTest == null || !"playing".equals(String.valueOf(testBench.currentTest.status))) {
            Thread.sleep(5);
        }
        emulator.write(0xd7ff, 0);
        // Waits at most 400 × 50 ms, or 20 s, for Play to be enabled again after the run.
        for (int wait = 0; wait < 400 && !play.isEnabled(); wait++) {
            Thread.sleep(50);
        }
        emulator.run(() -> { });
        assertEquals("[pass.prg passed, slow.prg timeOut, gone.prg fileNotFound]", TestBenchTest.tests(testBench).toString());
        assertFalse(emulator.pla.c64Cartridge.reu_inserted);
        assertSame(emulator.pla.refreshCycle(), emulator.pla.scheduler.refreshCycle);
        testBench.frame.dispose();
        emulator.close();
    }
}
