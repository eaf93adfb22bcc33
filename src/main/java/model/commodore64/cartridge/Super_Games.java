package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Super Games: 64K ROM in four 16K banks. The register at $DF00 picks the bank (bits 0 and 1),
 * switches the cartridge off (bit 2) and locks itself until reset (bit 3).
 */
public class Super_Games extends Cartridge {
    private boolean locked;

    public Super_Games(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO2() {
        if (!locked) {
            int value = memory.data;
            switch_bank(value & 3);
            lines((value & 4) != 0, (value & 4) != 0);
            locked = (value & 8) != 0;
        }
    }

    @Override
    public void reset() {
        super.reset();
        locked = false;
    }

    @Override
    public String getName() {
        return "Super Games";
    }
}
