package common;

/**
 * The CPU's view of memory: getByte and setByte act at cpu.AB through the PLA's data.
 */
public abstract class MemoryBank {
    public abstract void getByte();

    public abstract void setByte();

    public abstract int getByte(int address);

    /**
     * C64PLA's version fills data from RAM instead of returning a value.
     */
    public abstract void getGFXByte(int address);

    public abstract void changeMemConfig();
}
