package common;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * The C64 keyboard as far as the emulation needs it: Alt key state and typing into the keyboard
 * buffer at $0277, whose count is at $C6.
 */
public class Keyboard {
    public int alt_command;
    public boolean CTRL;
    private final int[] ram;
    private final ArrayDeque<Integer> typed = new ArrayDeque<>();

    public Keyboard(int[] ram) {
        this.ram = ram;
    }

    /**
     * Letters of either case become the unshifted PETSCII letters, a line feed becomes RETURN and
     * characters the keyboard can't type are left out.
     */
    public static int[] asciiToPetscii(String text) {
        // Upper-casing first puts lower-case letters in 65-90, and codes 32-95 pass unchanged, so
        // "run\n" becomes 82, 85, 78, 13.
        return text.toUpperCase(Locale.ROOT).chars().filter(c -> c == '\n' || c >= 32 && c < 96).map(c -> c == '\n' ? 13 : c).toArray();
    }

    public void autoPetscii(int[] keys) {
        for (int key : keys) {
            typed.add(key);
        }
    }

    /**
     * Runs once a frame: when the buffer is empty, the next ten keys at most go into it.
     */
    public void typeKeys() {
        // Keys wait until the count at $C6 is back to 0, then fill $0277-$0280 at most.
        if (ram[0xc6] == 0 && !typed.isEmpty()) {
            int count = 0;
            while (count < 10 && !typed.isEmpty()) {
                ram[0x277 + count++] = typed.poll();
            }
            ram[0xc6] = count;
        }
    }

    public void reset_keyboard() {
        typed.clear();
        alt_command = 0;
        CTRL = false;
    }
}
