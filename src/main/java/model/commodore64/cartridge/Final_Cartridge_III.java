package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Final Cartridge III: 64K ROM in four 16K banks; IO1 and IO2 show the bank's ROM from $1E00. The
 * register at $DFFF picks the bank (bits 0 and 1), sets EXROM (bit 4) and GAME (bit 5), pulls NMI
 * while bit 6 is clear and hides itself until reset or freeze with bit 7.
 */
public class Final_Cartridge_III extends Freezer {
    private boolean hidden;

    public Final_Cartridge_III(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        // Nine address bits keep IO1 and IO2 apart: $DE10 reads $1E10, $DF10 reads $1F10.
        memory.data = RomLo[0x1e00 | memory.cpu.AB & 0x1ff];
    }

    @Override
    public void readIO2() {
        readIO1();
    }

    @Override
    public void writeIO2() {
        // Only $DFFF is the register; while hidden it ignores every write, but reads still show
        // the ROM.
        if (memory.cpu.AB == 0xdfff && !hidden) {
            int value = memory.data;
            switch_bank(value & 3);
            lines((value & 0x10) != 0, (value & 0x20) != 0);
            if ((value & 0x40) == 0) {
                memory.mos6510.NMI.clearState(1);
            } else {
                memory.mos6510.NMI.setState(1);
            }
            hidden = (value & 0x80) != 0;
        }
    }

    @Override
    public void reset() {
        super.reset();
        hidden = false;
    }

    @Override
    void freeze() {
        // Cleared first so the register works again after a freeze.
        hidden = false;
        super.freeze();
    }

    @Override
    public String getName() {
        return "Final Cartridge III";
    }
}
