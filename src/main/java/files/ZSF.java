package files;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ui.Application;

/**
 * A snapshot file: the machine and each chip write their state to it in turn (snapshot_mode 2)
 * and read it back in the same order (snapshot_mode 1).
 */
public class ZSF extends FileFormat {
    /**
     * Mode 2 writes to out and mode 1 reads from dataBuffer; the mode is set to 1 once data is
     * read.
     */
    public int snapshot_mode = 2;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ZSF() {
        super("zsf");
    }

    public ZSF(byte[] data) {
        this();
        read(data);
        snapshot_mode = 1;
    }

    public int snapshot(int bytes, int value) {
        int restored = 0;
        for (int i = 0; i < bytes; i++) {
            if (snapshot_mode == 2) {
                // Low byte first, unlike the big-endian getters: snapshot(2, 0x1234) writes 34 12.
                out.write(value >> (8 * i));
            } else {
                restored |= getByte() << (8 * i);
            }
        }
        // When writing, value comes back unchanged, so callers can assign the result in both
        // modes.
        return snapshot_mode == 1 ? restored : value;
    }

    public void snapshot(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) snapshot(1, data[i]);
        }
    }

    public void snapshot(int[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = snapshot(4, data[i]);
        }
    }

    @Override
    public void write(String filename) {
        // What is written is the saved state in out, not dataBuffer.
        Application.writeFile(new File(filename), out.toByteArray());
    }
}
