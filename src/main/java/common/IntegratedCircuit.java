package common;

import files.ZSF;

/**
 * Base of chips and cartridges: the chip's clock cycle state, its snapshot through module, and the
 * text helpers of the debugger.
 */
public class IntegratedCircuit {
    /**
     * switchstate keeps the state it replaces in savedstate, so only one earlier state is held.
     */
    public ClockCycle clockCycle, savedstate;
    /**
     * The snapshot stream that snapshot() reads or writes.
     */
    public ZSF module;

    public void reset() { }

    public void snapshot() { }

    /**
     * Saves the low bytes of value, or returns the value restored in their place.
     */
    public int snapshot(int bytes, int value) {
        // Bytes go low first, and save and restore must make the same calls in the same order with
        // the same sizes.
        return module.snapshot(bytes, value);
    }

    public void snapshot(byte[] data) {
        module.snapshot(data);
    }

    public void snapshot(int[] data) {
        module.snapshot(data);
    }

    public String get_name() {
        return "";
    }

    public static String hex(int digits, int value) {
        // The mask is built in long so that eight digits keep all 32 bits: hex(2, -1) gives "FF"
        // and hex(4, 0x12345) gives "2345".
        return String.format("%0" + digits + "X", value & (int) ((1L << (digits * 4)) - 1));
    }

    public static String pad(int size, String text) {
        // A width below 1 would not form a valid format, and text longer than size is not cut.
        return String.format("%-" + Math.max(size, 1) + "s", text);
    }

    public static String centred(int size, String text) {
        // centred(6, "ab") gives "  ab  "; text longer than size gets no leading spaces.
        return pad(size, " ".repeat(Math.max(0, (size - text.length()) / 2)) + text);
    }

    public class ClockCycle {
        public ClockCycle restart;
        private final boolean fetchCycle;

        public ClockCycle() {
            this(false);
        }

        public ClockCycle(boolean fetchCycle) {
            this.fetchCycle = fetchCycle;
        }

        public void execute() { }

        public void start() { }

        public void stop() { }

        public void switchstate(ClockCycle state) {
            savedstate = clockCycle;
            clockCycle = state;
        }

        public boolean isFetchCycle() {
            return fetchCycle;
        }
    }

    /**
     * An input line: clearState pulls the bits in flags, setState releases them.
     */
    public static class Input {
        public int flags;
        public boolean trigger;

        /**
         * A set bit in flags is a pulled line, so releasing the line clears the bit.
         */
        public void setState(int s) {
            flags &= ~s;
        }

        public void clearState(int s) {
            flags |= s;
        }

        public void reset() {
            flags = 0;
            trigger = false;
        }

        /**
         * A short pulse on the line.
         */
        public void trigger() {
            // Bit 0 ends released, whatever its state was before.
            clearState(1);
            setState(1);
        }
    }

    /**
     * A handler of an IO area: getByte puts the value at cpu.AB on the data bus, setByte takes it.
     */
    public interface IOBank {
        void getByte();

        void setByte();
    }
}
