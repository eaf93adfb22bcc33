package model.commodore64;

import common.Command;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The emulator as its main starts it, with bus accesses made on its scheduler as the CPU makes
 * them: the address on cpu.AB and the value on data, through memoryBank.
 */
public class Emulator {
    public final C64 c64;
    public final C64PLA pla;

    public Emulator(String... args) {
        c64 = C64.launch(args);
        // The PLA the launch built, cast for the fields the tests reach into.
        pla = (C64PLA) c64.pla;
    }

    /**
     * Runs the action on the emulation thread and waits for it.
     */
    public void run(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        // Only a RuntimeException is carried back. It is rethrown on the caller's thread after the
        // latch is counted down.
        RuntimeException[] thrown = new RuntimeException[1];
        pla.scheduler.executeCommand(new Command() {
            @Override
            public void execute() {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
                done.countDown();
            }
        }, true);
        try {
            // Twenty seconds bounds the wait for a scheduler that never takes the command.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the scheduler did not run the command");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    public int read(int address) {
        // A one-element array, because the lambda can't assign a local.
        int[] value = new int[1];
        run(() -> {
            pla.cpu.AB = address;
            pla.memoryBank.getByte();
            value[0] = pla.data;
        });
        return value[0];
    }

    public void write(int address, int value) {
        run(() -> {
            pla.cpu.AB = address;
            pla.data = value;
            pla.memoryBank.setByte();
        });
    }

    /**
     * Loads a CRT image as File > Load does, and waits for the cartridge to be built.
     */
    public void load(byte[] crt) {
        run(() -> pla.crt.read(crt));
        // An empty second command, so the cartridge the load builds is in place before the next
        // access.
        run(() -> { });
    }

    /**
     * Clicks the cartridge window's menu item whose text starts with name, in File or File >
     * Insert.
     */
    public void cartridgeMenu(String name) throws Exception {
        JMenu file = pla.c64Cartridge.cartridgeUI.frame.getJMenuBar().getMenu(0);
        // File first, then File > Insert, which sits at item 1.
        for (JMenu menu : new JMenu[]{file, (JMenu) file.getItem(1)}) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                // getItem gives null for separators.
                if (item != null && item.getText().startsWith(name)) {
                    SwingUtilities.invokeAndWait(item::doClick);
                    // Lets the emulation thread take up the click.
                    run(() -> { });
                    return;
                }
            }
        }
        throw new AssertionError(name);
    }

    public void close() {
        pla.scheduler.interrupt();
        pla.mainDisplay.frame.dispose();
        pla.c64Cartridge.cartridgeUI.frame.dispose();
    }

    /**
     * A CRT image of the type, with EXROM and GAME (1 high, 0 low) and one CHIP packet for each
     * {bank, load address, size}; every byte of a chip is bank * 16 + 1, and + 2 in a 16K chip's
     * second half.
     */
    public static byte[] crt(int type, int exrom, int game, int[]... chips) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(image);
        try {
            // The 64-byte header is a 16-byte signature, header length 0x40, version 0x100, type,
            // EXROM, GAME, six zero bytes and a 32-byte name, all big-endian.
            out.writeBytes("C64 CARTRIDGE   ");
            out.writeInt(0x40);
            out.writeShort(0x100);
            out.writeShort(type);
            out.write(new byte[]{(byte) exrom, (byte) game, 0, 0, 0, 0, 0, 0});
            out.write(String.format("%-32s", "TYPE " + type).getBytes());
            for (int[] chip : chips) {
                out.writeBytes("CHIP");
                // Counts the 16-byte packet header plus the data: 0x2010 for 8K.
                out.writeInt(0x10 + chip[2]);
                out.writeShort(0);
                out.writeShort(chip[0]);
                out.writeShort(chip[1]);
                out.writeShort(chip[2]);
                for (int i = 0; i < chip[2]; i++) {
                    // Written as one byte, so bank has to stay below 16. Bank 2 gives 0x21, and
                    // 0x22 in a 16K chip's upper half.
                    out.write(chip[0] * 16 + (i < 8192 ? 1 : 2));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return image.toByteArray();
    }
}
