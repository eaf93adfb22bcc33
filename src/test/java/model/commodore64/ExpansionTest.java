/*
 * Inserts the REU, geoRAM, DIGIMAX and SwiftLink expansions through Emulator.cartridgeMenu and
 * then drives their I/O registers with bus reads and writes. A loopback ServerSocket is opened
 * once per class, and its port goes into the swiftlink.address property before any Emulator is
 * built, so SwiftLink has a peer to connect to. Each test builds and closes its own Emulator.
 */
package model.commodore64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built-in expansions, inserted from the cartridge window's Insert menu.
 */
public class ExpansionTest {
    private static ServerSocket server;
    private Emulator e;

    @BeforeClass
    public static void listen() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 1 fits the single SwiftLink
        // connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("swiftlink.address", "localhost:" + server.getLocalPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Before
    public void start() {
        e = new Emulator();
    }

    @After
    public void close() {
        e.close();
    }

    /**
     * One bus write per value, to consecutive addresses, so a register block fills in order.
     */
    private void write(int address, int... values) {
        for (int value : values) {
            e.write(address++, value);
        }
    }

    @Test
    public void reuStashesAndFetches() throws Exception {
        e.cartridgeMenu("Insert REU");
        assertTrue(e.pla.c64Cartridge.reu_inserted);
        assertEquals(512 * 1024, e.pla.c64Cartridge.reu_cart.reu.dataBuffer.length);
        e.run(() -> {
            for (int i = 0; i < 256; i++) {
                e.pla.updateRAM(0x2000 + i, i);
            }
        });
        // stash $2000-$20FF to $010000 at once
        write(0xdf02, 0x00, 0x20, 0x00, 0x00, 0x01, 0x00, 0x01);
        e.write(0xdf01, 0x90);
        // The stash is over by the time this returns: status reads 0x50, then 0x10 on a second
        // read, and $DF03 has moved one page past $20.
        assertEquals(0x50, e.read(0xdf00));
        assertEquals(0x10, e.read(0xdf00));
        assertEquals(0x21, e.read(0xdf03));
        // fetch it to $3000 on the write to $FF00, with autoload
        write(0xdf02, 0x00, 0x30, 0x00, 0x00, 0x01, 0x00, 0x01);
        e.write(0xdf01, 0xa1);
        // Until $FF00 is written, the armed fetch has not moved anything.
        assertEquals(0, e.read(0x30ff));
        e.write(0xff00, 0);
        for (int i = 0; i < 256; i += 51) {
            assertEquals(i, e.read(0x3000 + i));
        }
        // After the fetch, $DF03 is back at $30 instead of moving on to $31.
        assertEquals(0x30, e.read(0xdf03));
        // verify stops at the first difference
        e.write(0x3080, 0);
        // The status read comes first, so the bit checked after the verify command comes from the
        // verify.
        e.read(0xdf00);
        e.write(0xdf01, 0xb3);
        assertEquals(0x20, e.read(0xdf00) & 0x60);
        e.cartridgeMenu("Eject REU");
        assertFalse(e.pla.c64Cartridge.reu_inserted);
    }

    @Test
    public void geoRamShowsThePageItsRegistersPick() throws Exception {
        e.cartridgeMenu("Insert geoRAM");
        // $DFFE and $DFFF pick the page shown at $DE00-$DEFF. Pages 2 and 3 under the same $DFFF
        // keep separate bytes.
        write(0xdffe, 2, 1);
        e.write(0xde10, 0xab);
        e.write(0xdffe, 3);
        e.write(0xde10, 0xcd);
        e.write(0xdffe, 2);
        assertEquals(0xab, e.read(0xde10));
        write(0xdffe, 3, 1);
        assertEquals(0xcd, e.read(0xde10));
        e.write(0xdfff, 0);
        // Changing $DFFF to 0 shows a page never written, which reads 0.
        assertEquals(0, e.read(0xde10));
    }

    @Test
    public void digimaxWritesReachTheSoundChip() throws Exception {
        e.cartridgeMenu("Insert DIGIMAX");
        write(0xde00, 1, 2, 3, 4);
        // The four consecutive writes from $DE00 reach dac in the same order.
        assertArrayEquals(new int[]{1, 2, 3, 4}, e.c64.soundChip.dac);
    }

    @Test
    public void swiftLinkTalksToItsAddressWhileDtrIsOn() throws Exception {
        e.cartridgeMenu("Insert SwiftLink");
        e.write(0xde03, 0x1f);
        e.write(0xde02, 0x09);
        // accept blocks until the register writes above make the cartridge connect.
        try (Socket peer = server.accept()) {
            e.write(0xde00, 'A');
            assertEquals('A', peer.getInputStream().read());
            peer.getOutputStream().write('B');
            // Up to 100 polls of 20 ms, about two seconds, for the received byte to raise NMI.
            for (int wait = 0; wait < 100 && !e.pla.mos6510.NMI.trigger; wait++) {
                Thread.sleep(20);
            }
            assertTrue(e.pla.mos6510.NMI.trigger);
            assertEquals(0x98, e.read(0xde01));
            // The first read gives 0x98 and the next 0x18, so a status read clears bit 7.
            assertEquals(0x18, e.read(0xde01));
            assertEquals('B', e.read(0xde00));
            e.write(0xde02, 0);
            // Writing 0 to $DE02 drops the connection; the peer sees end of stream.
            assertEquals(-1, peer.getInputStream().read());
        }
        assertEquals(0x70, e.read(0xde01));
    }
}
