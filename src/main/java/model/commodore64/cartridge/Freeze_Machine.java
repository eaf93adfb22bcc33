package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Freeze Machine: as Freeze Frame, but reading IO1 maps its ROM in 16K mode.
 */
public class Freeze_Machine extends Freeze_Frame {

    public Freeze_Machine(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        lines(false, false);
    }

    @Override
    public String getName() {
        return "Freeze Machine";
    }
}
