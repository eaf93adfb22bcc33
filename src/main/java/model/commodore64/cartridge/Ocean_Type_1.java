package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Ocean type 1: up to 64 8K banks, picked by the low six bits written to $DE00.
 */
public class Ocean_Type_1 extends Cartridge {

    public Ocean_Type_1(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() {
        // Only the data counts, not the address; e.g. $25 selects bank 37.
        switch_bank(memory.data & 0x3f);
    }

    @Override
    public String getName() {
        return "Ocean type 1";
    }
}
