package common;

/**
 * The machine's memory map and the parts it connects: keyboard, CPU, clock and memory bank.
 */
public abstract class PLA {
    public Keyboard keyboard;
    public Microprocessor cpu;
    public MasterClock clock;
    public MemoryBank memoryBank;
    /**
     * One flag per address of the 64K space, indexed directly by address.
     */
    public final boolean[] breakpoint = new boolean[65536];

    public abstract void reset(boolean hard);

    public MasterClock clock() {
        return clock;
    }

    /**
     * The Command the scheduler runs once per frame.
     */
    public abstract Command refreshCycle();

    /**
     * True while the emulation is held to real time.
     */
    public boolean sync() {
        // This reads the static flag shared by every Scheduler, so all machines see one setting.
        return Scheduler.limit_speed;
    }

    /**
     * Puts a program into memory, at the address in its first two bytes when fileAddress is set;
     * autostart types RUN.
     */
    public abstract void loadfile(byte[] data, boolean fileAddress, int address, boolean autostart);

    /**
     * 0 and 1 delay interrupt updates to the next cycle, any other value applies them at once.
     */
    public abstract int speedType();

    public abstract int idleAddress();

    /**
     * C64PLA writes straight into RAM here, bypassing the memory map; address must be 0-65535.
     */
    public abstract void updateRAM(int address, int value);
}
