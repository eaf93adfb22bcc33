/*
 * Drives the emulator's cartridge port through Emulator's bus reads and writes and the cartridge
 * window's buttons, then checks which CHIP bytes appear at $8000, $A000, $E000 and in I/O. Each
 * test gets a fresh Emulator from start, and close shuts it, so no cartridge or window state
 * carries between tests. Images come from Emulator.crt, where a byte is bank * 16 + 1, or + 2 in a
 * 16K chip's upper half: an expected 0x21 means bank 2's first 8K, and 0x32 means bank 3's second
 * 8K.
 */
package model.commodore64;

import static model.commodore64.Emulator.crt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cartridge port through the cartridge window and the bus, as the emulator's start builds it.
 */
public class CartridgeTest {
    private Emulator e;

    @Before
    public void start() {
        e = new Emulator();
    }

    @After
    public void close() {
        e.close();
    }

    /**
     * Packs one CHIP description in the order Emulator.crt reads it: bank, load address, size in
     * bytes.
     */
    private static int[] chip(int bank, int address, int size) {
        return new int[]{bank, address, size};
    }

    /**
     * Four banks of 8K at $8000.
     */
    private static byte[] banks8K(int type, int exrom, int game) {
        // Every bank holds a different byte, so one read at $8000 tells which bank is mapped: bank
        // 0 reads 0x01 and bank 3 reads 0x31.
        return crt(type, exrom, game, chip(0, 0x8000, 8192), chip(1, 0x8000, 8192), chip(2, 0x8000, 8192), chip(3, 0x8000, 8192));
    }

    /**
     * Four banks of 16K at $8000.
     */
    private static byte[] banks16K(int type, int exrom, int game) {
        // With 16384 bytes per chip, $8000 and $A000 can be told apart: bank 3 gives 0x31 low and
        // 0x32 high.
        return crt(type, exrom, game, chip(0, 0x8000, 16384), chip(1, 0x8000, 16384), chip(2, 0x8000, 16384), chip(3, 0x8000, 16384));
    }

    private void click(String text) throws Exception {
        // The search covers the whole content pane; text that matches no button leaves button
        // null, and the method reference then throws NullPointerException.
        AbstractButton button = find(e.pla.c64Cartridge.cartridgeUI.frame.getContentPane(), text);
        SwingUtilities.invokeAndWait(button::doClick);
        // The empty run returns only after the emulation thread has run a command, so whatever the
        // click handed to that thread is done before the caller asserts.
        e.run(() -> { });
    }

    /**
     * Depth-first search by exact text; the first match in component order wins, and null means no
     * button below has that text.
     */
    private static AbstractButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            } else if (component instanceof Container && find((Container) component, text) != null) {
                // A subtree that holds a match is searched a second time to return it; both
                // searches find the same button.
                return find((Container) component, text);
            }
        }
        return null;
    }

    @Test
    public void eachTypeLoadsWithItsNameAndEjects() throws Exception {
        // names[i] belongs to types[i], so both arrays must keep the same length and order.
        String[] names = {"Normal Cartridge", "Action Replay", "KCS Power Cartridge", "Final Cartridge III", "Simons' BASIC", "Ocean type 1", "Expert Cartridge", "Super Games",
            "Epyx FastLoad", "Final Cartridge I", "C64 Game System", "Dinamic", "Zaxxon", "Magic Desk", "Super Snapshot V5", "EasyFlash", "Freeze Frame", "Freeze Machine", "PageFox", "GMod2"};
        int[] types = {0, 1, 2, 3, 4, 5, 6, 8, 10, 13, 15, 17, 18, 19, 20, 32, 45, 46, 53, 60};
        for (int i = 0; i < types.length; i++) {
            // Each image replaces the one before it without an eject, and every type gets EXROM 0
            // and GAME 1.
            e.load(banks8K(types[i], 0, 1));
            assertEquals(types[i], e.pla.crt.type);
            assertEquals(names[i], e.pla.cartridge.getName());
        }
        click("Eject");
        assertEquals(-1, e.pla.crt.type);
        // After Eject, $8000 reads 0 where bank 0 would have read 0x01.
        assertEquals(0, e.read(0x8000));
    }

    @Test
    public void bankSwitchingByValueAndByAddress() {
        e.load(banks8K(5, 0, 1));
        // For type 5, writing 0x82 shows bank 2 (0x21).
        e.write(0xde00, 0x82);
        assertEquals(0x21, e.read(0x8000));
        e.load(banks8K(19, 0, 1));
        e.write(0xde00, 3);
        // For type 19 the bank comes from the value: 3 gives bank 3, and 0x81 leaves $8000 at 0
        // rather than any bank's byte.
        assertEquals(0x31, e.read(0x8000));
        e.write(0xde00, 0x81);
        assertEquals(0, e.read(0x8000));
        e.load(banks8K(15, 0, 1));
        // For type 15 the bank comes from the address: a write of 0 to $DE02 selects bank 2.
        e.write(0xde02, 0);
        assertEquals(0x21, e.read(0x8000));
        e.load(banks8K(17, 0, 1));
        // For type 17 a read is enough: reading $DE01 selects bank 1 (0x11).
        e.read(0xde01);
        assertEquals(0x11, e.read(0x8000));
    }

    @Test
    public void modeSwitchingByIoAccess() {
        e.load(crt(4, 0, 0, chip(0, 0x8000, 16384)));
        e.read(0xde00);
        // After the read of $DE00, $A000 shows none of the chip; the write that follows brings
        // back its upper half (2).
        assertEquals(0, e.read(0xa000));
        e.write(0xde00, 0);
        assertEquals(2, e.read(0xa000));
        e.load(crt(13, 0, 0, chip(0, 0x8000, 16384)));
        // Type 13 mirrors the chip's first byte at $DF00, and a read of $DE00 hides the chip.
        assertEquals(1, e.read(0xdf00));
        assertEquals(2, e.read(0xa000));
        e.read(0xde00);
        assertEquals(0, e.read(0x8000));
        for (int type : new int[]{45, 46}) {
            e.load(crt(type, 1, 1, chip(0, 0x8000, 16384)));
            e.read(0xde00);
            assertEquals(1, e.read(0x8000));
            // Only type 46 also shows the upper half at $A000; for type 45 it reads 0.
            assertEquals(type == 46 ? 2 : 0, e.read(0xa000));
            e.read(0xdf00);
            assertEquals(0, e.read(0x8000));
        }
        e.load(crt(2, 0, 0, chip(0, 0x8000, 16384)));
        e.write(0xdf10, 0x5a);
        // $DF10 and $DF90 share one byte, 0x80 apart.
        assertEquals(0x5a, e.read(0xdf90));
        assertEquals(1, e.read(0xde02));
        assertEquals(0, e.read(0x8000));
        e.write(0xde00, 0);
        assertEquals(2, e.read(0xa000));
    }

    @Test
    public void registersSelectBanksModesAndRam() {
        e.load(banks8K(1, 0, 1));
        e.write(0xde00, 0x10);
        assertEquals(0x21, e.read(0x8000));
        assertEquals(0x21, e.read(0xdf00));
        e.write(0xde00, 0x20);
        e.write(0x8000, 0x77);
        assertEquals(0x77, e.read(0x8000));
        e.write(0xde00, 0x04);
        assertEquals(0x77, e.read(0x8000));
        e.write(0xde00, 0x10);
        assertEquals(0x77, e.read(0x8000));
        e.load(banks16K(20, 0, 0));
        e.write(0xde00, 0x1e);
        assertEquals(0x31, e.read(0x8000));
        assertEquals(0x32, e.read(0xa000));
        e.write(0xde00, 0x10);
        e.write(0x8000, 0x66);
        assertEquals(0x66, e.read(0x8000));
        e.load(banks16K(3, 0, 0));
        // One write to $DFFF brings bank 2 into I/O at $DE00 and its upper half at $E000, and it
        // also raises NMI.
        e.write(0xdfff, 0x12);
        assertEquals(0x21, e.read(0xde00));
        assertEquals(0x22, e.read(0xe000));
        assertTrue(e.pla.mos6510.NMI.trigger);
        e.write(0xdfff, 0xc3);
        e.write(0xdfff, 0x40);
        // The two further writes to $DFFF leave bank 3 at $8000.
        assertEquals(0x31, e.read(0x8000));
        e.load(banks16K(8, 0, 0));
        e.write(0xdf00, 0x0a);
        assertEquals(0x22, e.read(0xa000));
        e.write(0xdf00, 0x04);
        // A second write to $DF00 with 0x04 leaves bank 2's upper half at $A000.
        assertEquals(0x22, e.read(0xa000));
        e.load(banks16K(53, 0, 0));
        e.write(0xde80, 0x02);
        // 0x02 at $DE80 shows bank 1's upper half (0x12); after 0x0e, writes to $A000 stick.
        assertEquals(0x12, e.read(0xa000));
        e.write(0xde80, 0x0e);
        e.write(0xa000, 0x55);
        assertEquals(0x55, e.read(0xa000));
        e.write(0xde80, 0x10);
        // $8000 reads the 0x77 written earlier in this test, so that byte outlived the cartridge
        // loads in between.
        assertEquals(0x77, e.read(0x8000));
    }

    @Test
    public void epyxZaxxonAndGmod2() throws Exception {
        e.load(crt(10, 0, 1, chip(0, 0x8000, 8192)));
        // After the pause, $8000 no longer shows the chip, but $DF00 still reads its byte.
        Thread.sleep(50);
        assertEquals(0, e.read(0x8000));
        assertEquals(1, e.read(0xdf00));
        e.run(() -> {
            // Both accesses run in one command, so nothing can intervene: the read of $DE00 makes
            // the chip show again at $8000.
            e.pla.cpu.AB = 0xde00;
            e.pla.memoryBank.getByte();
            e.pla.cpu.AB = 0x8000;
            e.pla.memoryBank.getByte();
            assertEquals(1, e.pla.data);
        });
        e.load(crt(18, 0, 0, chip(0, 0x8000, 4096), chip(0, 0xa000, 8192), chip(1, 0xa000, 8192)));
        // The 4K chip shows again at $9000. The read there leaves bank 1 at $A000 (0x11), and a
        // read of $8000 switches to bank 0, so the order of reads matters.
        assertEquals(1, e.read(0x9000));
        assertEquals(0x11, e.read(0xa000));
        e.read(0x8000);
        assertEquals(1, e.read(0xa000));
        e.load(banks8K(60, 0, 1));
        e.write(0xde00, 2);
        assertEquals(0x21, e.read(0x8000));
        eeprom(0b1_00_1100000000L, 13);
        // The last 16 bits of this sequence are 0xa5a5, the value read back below.
        eeprom(0b1_01_0000000101_1010010110100101L, 29);
        eeprom(0b1_10_0000000101L, 13);
        int word = 0;
        for (int i = 0; i < 16; i++) {
            // Each pair of writes, 0x40 then 0x60, clocks one bit. Bit 7 of $DE00 is shifted in,
            // most significant first.
            e.write(0xde00, 0x40);
            e.write(0xde00, 0x60);
            word = word << 1 | e.read(0xde00) >> 7;
        }
        assertEquals(0xa5a5, word);
        // The bank chosen before the EEPROM traffic is still 2.
        assertEquals(0x21, e.read(0x8000));
    }

    /**
     * Clocks the bits into GMod2's EEPROM, the first last, then drops its chip select.
     */
    private void eeprom(long bits, int count) {
        for (int i = count - 1; i >= 0; i--) {
            // Bit i of bits moves to bit 4 of the value. With count 13 the loop starts at i = 12,
            // the leading 1.
            int in = (int) (bits >> i & 1) << 4;
            e.write(0xde00, 0x40 | in);
            e.write(0xde00, 0x60 | in);
        }
        // This tests the two bits after the leading bit. For 0b1_10_... with count 13 they are 2,
        // so chip select stays up for the 16 reads that follow. The other sequences end with a
        // write of 2, which also keeps bank 2.
        if ((bits >> (count - 3) & 3) != 2) {
            e.write(0xde00, 2);
        }
    }

    @Test
    public void freezeButtonPullsNmiAndMapsBankZeroInUltimax() throws Exception {
        e.load(banks8K(1, 0, 1));
        e.write(0xde00, 0x18);
        // A write to $DE00 alone raises no NMI; only the button does.
        assertFalse(e.pla.mos6510.NMI.trigger);
        click("Freeze");
        assertTrue(e.pla.mos6510.NMI.trigger);
        assertEquals(1, e.read(0x8000));
        // After the freeze, bank 0 (1) also shows at $FFFA, next to $8000.
        assertEquals(1, e.read(0xfffa));
        e.write(0xde00, 0x13);
        assertEquals(0x21, e.read(0xe000));
        e.load(banks8K(45, 1, 1));
        click("Freeze");
        // Type 45, with EXROM and GAME high, also shows bank 0 at $FFFA after a freeze.
        assertEquals(1, e.read(0xfffa));
    }

    @Test
    public void easyFlashProgramsSavesLoadsAndErases() throws Exception {
        e.cartridgeMenu("Insert EasyFlash");
        JMenu insert = (JMenu) e.pla.c64Cartridge.cartridgeUI.frame.getJMenuBar().getMenu(0).getItem(1);
        // Once a flash is inserted, slot 3 of the Insert submenu offers its eject.
        assertEquals("Eject EasyFlash", insert.getItem(3).getText());
        e.write(0xde02, 7);
        // The unlock writes to $8555 and $82AA, then 0xa0, then the address and the byte to
        // program.
        int[][] program = {{0x8555, 0xaa}, {0x82aa, 0x55}, {0x8555, 0xa0}, {0x8123, 0x42}};
        for (int[] write : program) {
            e.write(write[0], write[1]);
        }
        assertEquals(0x42, e.read(0x8123));
        File saved = File.createTempFile("flash", ".crt");
        // The save runs on the emulation thread, and the reload must give back the type's name and
        // the programmed byte.
        e.run(() -> e.pla.crt.write(saved.getPath()));
        e.load(Files.readAllBytes(saved.toPath()));
        assertEquals("EasyFlash", e.pla.cartridge.getName());
        assertEquals(0x42, e.read(0x8123));
        // The same unlock pair twice, around 0x80, then 0x30 at $8000; afterwards $8123 reads
        // 0xff.
        int[][] erase = {{0x8555, 0xaa}, {0x82aa, 0x55}, {0x8555, 0x80}, {0x8555, 0xaa}, {0x82aa, 0x55}, {0x8000, 0x30}};
        for (int[] write : erase) {
            e.write(write[0], write[1]);
        }
        assertEquals(0xff, e.read(0x8123));
        saved.delete();
    }

    @Test
    public void expertSwitchShowsItsRam() throws Exception {
        // the file's lines, not the Expert's own, after the reset that follows loading
        e.load(crt(6, 0, 1, chip(0, 0x8000, 8192)));
        assertFalse(e.pla.cartridge.EXROM);
        e.load(crt(6, 1, 0, chip(0, 0x8000, 8192)));
        click("ON");
        click("RESET");
        // With the switch ON and a reset, $8000 reads the chip's byte (1) and keeps a byte written
        // to it.
        assertEquals(1, e.read(0x8000));
        e.write(0x8000, 0x5a);
        assertEquals(0x5a, e.read(0x8000));
        click("ESM");
        assertTrue(e.pla.mos6510.NMI.trigger);
        e.read(0xde00);
        // After ESM the NMI is up, and after the read of $DE00, $9000 reads 0.
        assertEquals(0, e.read(0x9000));
        click("OFF");
        click("RESET");
        assertFalse(e.pla.mos6510.NMI.trigger);
        assertEquals(0, e.read(0x8000));
        click("PRG");
        // PRG shows the 0x5a written while the switch was ON, so OFF keeps that RAM.
        assertEquals(0x5a, e.read(0x8000));
    }

    @Test
    public void cpmSwapsTheZ80InAndOut() throws Exception {
        e.cartridgeMenu("Insert CPM");
        e.write(0xde00, 0);
        // The write to $DE00 swaps pla.cpu to the cartridge's Z80.
        assertSame(e.pla.c64Cartridge.cpm.cpu, e.pla.cpu);
        e.write(0x0fff, 0x33);
        assertEquals(0x33, e.read(0x0fff));
        e.write(0xce00, 1);
        assertSame(e.pla.mos6510, e.pla.cpu);
        // Back on the 6510, the byte the Z80 wrote at $0FFF is at $1FFF, 0x1000 higher.
        assertEquals(0x33, e.read(0x1fff));
    }
}
