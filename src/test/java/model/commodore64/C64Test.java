/*
 * Starts a fresh Emulator in each test, some with command-line options, and closes it afterwards.
 * The tests check that the window and clock come up, and how reads and writes map with cartridges
 * in several modes and after port writes. They also check that configure loads a .crt and a .prg,
 * and that a scheduler time-to-live fires its command.
 */
package model.commodore64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Command;
import common.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JMenu;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class C64Test {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private Emulator emulator;

    @After
    public void close() {
        emulator.close();
    }

    private String file(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    @Test
    public void startOpensTheWindowAndRunsTheClock() throws Exception {
        emulator = new Emulator();
        assertTrue(emulator.pla.mainDisplay.frame.isVisible());
        JMenu file = emulator.pla.mainDisplay.frame.getJMenuBar().getMenu(0);
        assertEquals(emulator.pla.c64Cartridge.crtUIMenu, file.getItem(0));
        long tick = emulator.pla.clock.tick;
        Thread.sleep(100);
        emulator.run(() -> { });
        // More than 10000 ticks must pass in about 100 ms.
        assertTrue(emulator.pla.clock.tick > tick + 10000);
        assertEquals(-1, emulator.pla.crt.type);
    }

    @Test
    public void memoryMapFollowsThePortAndTheCartridgeLines() {
        emulator = new Emulator();
        emulator.write(0x8000, 0x55);
        // With no cartridge, $8000 is RAM.
        assertEquals(0x55, emulator.read(0x8000));
        // 16K mode: ROML and ROMH, writes reach the RAM below
        emulator.load(Emulator.crt(0, 0, 0, new int[]{0, 0x8000, 16384}));
        assertEquals(1, emulator.read(0x8000));
        assertEquals(2, emulator.read(0xa000));
        emulator.write(0x9000, 0x66);
        // The write is not seen through the ROM, yet it reaches the RAM below: after the port
        // writes, 0x66 reads back from $9000.
        assertEquals(1, emulator.read(0x9000));
        emulator.write(0, 7);
        emulator.write(1, 5);
        assertEquals(0x15, emulator.read(1));
        // The 0x55 written before any cartridge was loaded is still in RAM.
        assertEquals(0x55, emulator.read(0x8000));
        assertEquals(0x66, emulator.read(0x9000));
        assertEquals(0, emulator.read(0xa000));
        // 8K mode: ROML only
        emulator.load(Emulator.crt(0, 0, 1, new int[]{0, 0x8000, 8192}));
        assertEquals(1, emulator.read(0x8000));
        assertEquals(0, emulator.read(0xa000));
        // Ultimax: ROML, ROMH at $E000, nothing at $1000-$7FFF
        emulator.load(Emulator.crt(0, 1, 0, new int[]{0, 0x8000, 8192}, new int[]{0, 0xe000, 8192}));
        assertEquals(1, emulator.read(0x8000));
        assertEquals(1, emulator.read(0xe000));
        emulator.write(0x1000, 0x77);
        emulator.run(() -> emulator.pla.data = 0x99);
        // In Ultimax the write to $1000 is lost and the read returns pla.data, set here to 0x99;
        // $0800 stays RAM.
        assertEquals(0x99, emulator.read(0x1000));
        emulator.write(0x0800, 0x12);
        assertEquals(0x12, emulator.read(0x0800));
    }

    @Test
    public void configureLoadsCrtAndPrgFiles() throws Exception {
        byte[] crt = Emulator.crt(5, 0, 1, new int[]{0, 0x8000, 8192}, new int[]{1, 0x8000, 8192});
        String prg = file("program.prg", new byte[]{0x00, (byte) 0xc0, 1, 2, 3});
        // -limitcycles is not modelled, so both it and "10" reach load, which finds no file by
        // those names and passes them over.
        emulator = new Emulator("-cartcrt", file("game.crt", crt), "-limitcycles", "10", prg);
        emulator.run(() -> { });
        assertEquals("Ocean type 1", emulator.pla.cartridge.getName());
        assertEquals(1, emulator.read(0x8000));
        // The last of the .prg's bytes, 3, is expected at $C002.
        assertEquals(3, emulator.read(0xc002));
        Thread.sleep(100);
        // These values are expected only after the run action started by configure has had 100 ms.
        assertEquals(4, emulator.read(0xc6));
        assertEquals('R', emulator.read(0x277));
    }

    @Test
    public void timeToLiveRunsItsCommandUnlessCancelled() throws Exception {
        emulator = new Emulator();
        Scheduler scheduler = emulator.pla.scheduler;
        AtomicBoolean ended = new AtomicBoolean();
        Command end = new Command() {
            @Override
            public void execute() {
                ended.set(true);
            }
        };
        emulator.run(() -> scheduler.set_TTL(100000000, end));
        // The long time-to-live is cancelled before the short one is set, and the short one fires
        // within 200 ms.
        emulator.run(scheduler::cancelTTL);
        emulator.run(() -> scheduler.set_TTL(1000, end));
        Thread.sleep(200);
        assertTrue(ended.get());
        assertEquals(Long.MAX_VALUE, scheduler.TTL);
        // the debug register ends it at once with its exit code
        ended.set(false);
        emulator.run(() -> scheduler.set_TTL(100000000, end));
        // Ends the run well before the long limit and leaves 0x42 in Scheduler.exitCode.
        emulator.write(0xd7ff, 0x42);
        Thread.sleep(100);
        assertTrue(ended.get());
        assertEquals(0x42, Scheduler.exitCode);
    }
}
