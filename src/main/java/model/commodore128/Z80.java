package model.commodore128;

import common.MasterClock;
import common.MemoryBank;
import common.Microprocessor;
import common.PLA;

/**
 * Stand-in for the Z80: it executes no instructions. The memory bank and clock it would take in a
 * C128 are null on the C64, where it works through the PLA's.
 */
public class Z80 extends Microprocessor {

    /**
     * memoryBank and clock are not stored, and reset only clears PC.
     */
    public Z80(PLA memory, MemoryBank memoryBank, MasterClock clock) {
        super(memory);
    }

    @Override
    public void reset() {
        PC = 0;
    }
}
