package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Dinamic: 8K banks; a read of $DE00+n selects bank n.
 */
public class Dinamic extends Cartridge {

    public Dinamic(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        // Only the read's address counts; e.g. reading $DE05 selects bank 5.
        switch_bank(memory.cpu.AB & 0x3f);
    }

    @Override
    public String getName() {
        return "Dinamic";
    }
}
