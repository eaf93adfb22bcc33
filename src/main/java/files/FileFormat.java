package files;

import java.io.File;

import ui.Application;

/**
 * A file held in dataBuffer and read from it a byte at a time; the multi-byte values are
 * big-endian.
 */
public class FileFormat {
    public final String extension;
    public byte[] dataBuffer = new byte[0];
    /**
     * Set once the last byte has been read.
     */
    public boolean eoi;
    public int p;
    public String header = "";
    public int version;

    public FileFormat(String extension) {
        this.extension = extension;
    }

    public void reset() {
        p = 0;
        // An empty buffer is at its end before the first read.
        eoi = dataBuffer.length == 0;
    }

    public int getByte() {
        // Past the end it returns 0 without moving p.
        int value = p < dataBuffer.length ? dataBuffer[p++] & 0xff : 0;
        eoi = p >= dataBuffer.length;
        return value;
    }

    public int getWordH() {
        // Bytes 12 34 give 0x1234.
        return getByte() << 8 | getByte();
    }

    public int getDWordH() {
        // A high word of 0x8000 or more makes the result negative.
        return getWordH() << 16 | getWordH();
    }

    /**
     * Reads length bytes; the text ends at the first zero byte.
     */
    public String getString(int length) {
        StringBuilder text = new StringBuilder();
        boolean end = false;
        for (int i = 0; i < length; i++) {
            // All length bytes are read even after the zero, so p always moves by length: "AB", 0,
            // "C" read with length 4 gives "AB".
            int c = getByte();
            end |= c == 0;
            if (!end) {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    public void read(byte[] buffer) {
        dataBuffer = buffer;
        reset();
    }

    public void write(String filename) {
        Application.writeFile(new File(filename), dataBuffer);
    }
}
