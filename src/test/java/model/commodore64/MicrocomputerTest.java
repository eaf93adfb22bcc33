/*
 * Drives the C64's Alt shortcuts, clipboard paste and copy, state save and restore, settings
 * changes, the 6510 debugger's assembler and disassembler, and remote commands. It uses the main
 * display, its menus and Emulator's bus helpers. Shortcuts reach the main panel as KEY_PRESSED
 * events on the Swing thread, with no emulation-thread sync, only a pause. Scheduler.limit_speed
 * is static, so close sets it back to true whatever state a test left it in.
 */
package model.commodore64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.Scheduler;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of Microcomputer and Microprocessor on the C64.
 */
public class MicrocomputerTest {
    private Emulator emulator;

    @Before
    public void start() {
        emulator = new Emulator();
    }

    @After
    public void close() {
        emulator.close();
        Scheduler.limit_speed = true;
    }

    /**
     * Presses Alt, then the key with Alt held, as the keyboard sends them.
     */
    private void altKey(int key, int modifiers) throws Exception {
        for (int code : new int[]{KeyEvent.VK_ALT, key}) {
            // Both events carry ALT_DOWN_MASK plus the extra modifiers, so the Alt press already
            // reports Alt held.
            SwingUtilities.invokeAndWait(() -> emulator.pla.mainDisplay.mainPanel.dispatchEvent(
                    new KeyEvent(emulator.pla.mainDisplay.mainPanel, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK | modifiers, code, KeyEvent.CHAR_UNDEFINED)));
        }
        // This pause is the only wait for the shortcut to take effect.
        Thread.sleep(100);
    }

    @Test
    public void altKeysPauseResetAndLimitSpeed() throws Exception {
        altKey(KeyEvent.VK_W, 0);
        assertFalse(Scheduler.limit_speed);
        // Alt+W toggles limit_speed, so two presses bring it back to true.
        altKey(KeyEvent.VK_W, 0);
        assertTrue(Scheduler.limit_speed);
        altKey(KeyEvent.VK_PAUSE, 0);
        long tick = emulator.pla.clock.tick;
        Thread.sleep(100);
        // With Alt+Pause the tick stays still over 100 ms; a second Alt+Pause lets it advance.
        assertEquals(tick, emulator.pla.clock.tick);
        altKey(KeyEvent.VK_PAUSE, 0);
        assertTrue(emulator.pla.clock.tick > tick);
        emulator.cartridgeMenu("Insert EasyFlash");
        emulator.write(0, 0x2f);
        emulator.write(1, 0x37);
        emulator.write(0xdf00, 0x12);
        altKey(KeyEvent.VK_R, 0);
        // Alt+R resets the machine: address 0 goes from 0x2f to 0, while the EasyFlash byte at
        // $DF00 keeps 0x12.
        assertEquals(0, emulator.read(0));
        assertEquals(0x12, emulator.read(0xdf00));
        altKey(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
        // With Ctrl added, the reset also clears that byte to 0xff.
        assertEquals(0xff, emulator.read(0xdf00));
        // with Alt given to the machine, the shortcuts are off
        emulator.c64.settings.altKeyToMachine = true;
        altKey(KeyEvent.VK_W, 0);
        assertTrue(Scheduler.limit_speed);
    }

    @Test
    public void pasteTypesTenKeysAtATimeAndCopyReadsTheScreen() throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("print \"hi\" 12345\n"), null);
        altKey(KeyEvent.VK_INSERT, 0);
        // The paste stops at 10 keys in the buffer at $0277, with letters sent uppercase.
        assertEquals(10, emulator.read(0xc6));
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            typed.append((char) emulator.read(0x277 + i));
        }
        assertEquals("PRINT \"HI\"", typed.toString());
        emulator.write(0xc6, 0);
        Thread.sleep(100);
        // Clearing the count at $C6 lets the next batch in: the last 7 characters, " 12345" and
        // the newline, which sits in slot 6 as 13.
        assertEquals(7, emulator.read(0xc6));
        assertEquals(13, emulator.read(0x277 + 6));
        // Screen codes for "HELLO 1" at offset 40, the start of the second row. The last code has
        // the 0x80 bit set, and the copy still gives "1".
        int[] codes = {8, 5, 12, 12, 15, 32, 0x31 | 0x80};
        emulator.run(() -> {
            for (int i = 0; i < 1000; i++) {
                emulator.pla.updateRAM(0x400 + i, i >= 40 && i < 40 + codes.length ? codes[i - 40] : 32);
            }
        });
        altKey(KeyEvent.VK_DELETE, 0);
        // The all-space first row becomes an empty line. The spaces after the text and the blank
        // rows below it are left out.
        assertEquals("\nHELLO 1", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void savedStateBringsBackRamAndTheCartridge() throws Exception {
        emulator.cartridgeMenu("Insert EasyFlash");
        emulator.write(0x1000, 0x11);
        emulator.write(0xdf05, 0x22);
        JMenu file = emulator.pla.mainDisplay.frame.getJMenuBar().getMenu(0);
        // File item 1 saves the state, and the empty run waits until restoreAvailable is set; item
        // 2 restores it.
        SwingUtilities.invokeAndWait(file.getItem(1)::doClick);
        emulator.run(() -> { });
        assertTrue(emulator.c64.restoreAvailable);
        emulator.write(0x1000, 0x33);
        emulator.write(0xdf05, 0x44);
        SwingUtilities.invokeAndWait(file.getItem(2)::doClick);
        assertEquals(0x11, emulator.read(0x1000));
        // The restore brings back main RAM at $1000 and the EasyFlash RAM at $DF05, along with the
        // cartridge itself.
        assertEquals(0x22, emulator.read(0xdf05));
        assertEquals("EasyFlash", emulator.pla.cartridge.getName());
    }

    @Test
    public void settingsStateTakesExpansionsOut() throws Exception {
        emulator.run(() -> emulator.c64.settings.configure(new String[]{"-reu", "-reusize", "256"}));
        assertTrue(emulator.pla.c64Cartridge.reu_inserted);
        assertEquals(256 * 1024, emulator.pla.c64Cartridge.reu_cart.reu.dataBuffer.length);
        emulator.c64.requestConfigChange(emulator.c64.settings.defaultState);
        // The empty run lets the emulation thread apply defaultState before the check.
        emulator.run(() -> { });
        assertFalse(emulator.pla.c64Cartridge.reu_inserted);
        emulator.c64.scheduleCommand("-georam");
        emulator.run(() -> { });
        assertTrue(emulator.pla.c64Cartridge.geoRAMInserted);
        emulator.run(() -> emulator.c64.settings.configure(new String[]{"-default"}));
        assertFalse(emulator.pla.c64Cartridge.geoRAMInserted);
    }

    @Test
    public void debuggerAssemblesAndDisassembles() {
        MOS6510 cpu = emulator.pla.mos6510;
        emulator.run(() -> {
            // Each call returns the prompt for the next address: LDA #$10 is two bytes, so $1000
            // leads to $1002; STA $d020 is three.
            assertEquals("a 1002 ", cpu.assemble(new String[]{"a", "1000", "LDA", "#$10"}, new int[]{0x1000, 0, 0}));
            assertEquals("a 1005 ", cpu.assemble(new String[]{"a", "1002", "sta", "$d020"}, new int[]{0x1002, 0, 0}));
            assertEquals("a 1007 ", cpu.assemble(new String[]{"a", "1005", "BNE", "$1000"}, new int[]{0x1005, 0, 0}));
            assertEquals("a 1009 ", cpu.assemble(new String[]{"a", "1007", "LDA", "($20),Y"}, new int[]{0x1007, 0, 0}));
            assertEquals("a 100A ", cpu.assemble(new String[]{"a", "1009", "NOP"}, new int[]{0x1009, 0, 0}));
            // An addressing mode the opcode lacks, immediate JMP, gives an empty string.
            assertEquals("", cpu.assemble(new String[]{"a", "100A", "JMP", "#$10"}, new int[]{0x100a, 0, 0}));
        });
        // a fixed listing that wraps past $FFFF first
        cpu.disassemble(0xfff0);
        String listing = cpu.disassemble(0x1000, 0x1009);
        // The BNE at $1005 shows F9, which is -7 from $1007, the address after the branch, giving
        // $1000.
        assertEquals("\n1000: A9 10     LDA #$10\n1002: 8D 20 D0  STA $D020\n1005: D0 F9     BNE $1000\n1007: B1 20     LDA ($20),Y\n1009: EA        NOP ", listing);
        String table = cpu.list();
        // The opcode list includes undocumented codes such as KIL and SLO.
        assertTrue(table.contains("\n02:KIL \n03:SLO ($"));
        assertTrue(table.contains("\nEB:SBC #$"));
        assertTrue(cpu.list(6).contains("| BRK  | ORA  | KIL  | SLO  |"));
    }

    @Test
    public void remoteCommandsReachTheMachine() throws Exception {
        File prg = File.createTempFile("remote", ".prg");
        // The first two bytes are the little-endian load address, so 0x42 lands at $2000.
        Files.write(prg.toPath(), new byte[]{0x00, 0x20, 0x42});
        emulator.c64.scheduleCommand(prg.getPath());
        emulator.write(0, 7);
        assertEquals(0x42, emulator.read(0x2000));
        assertEquals("RESET", emulator.c64.remoteCommand(new String[]{"reset"}));
        // The remote reset answers "RESET" and clears the 7 written to address 0.
        assertEquals(0, emulator.read(0));
        prg.delete();
    }
}
