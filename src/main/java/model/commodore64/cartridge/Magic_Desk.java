package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Magic Desk, Domark, HES Australia: 8K banks picked by the low seven bits written to $DE00; bit 7
 * switches the cartridge off.
 */
public class Magic_Desk extends Cartridge {

    public Magic_Desk(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() {
        // A bank switch and a mode change come with every write; with bit 7 clear the cartridge
        // runs in 8K mode.
        switch_bank(memory.data & 0x7f);
        lines((memory.data & 0x80) != 0, true);
    }

    @Override
    public String getName() {
        return "Magic Desk";
    }
}
