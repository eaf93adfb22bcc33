package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Freeze Frame: reading IO1 maps its ROM in 8K mode, reading IO2 switches it off.
 */
public class Freeze_Frame extends Freezer {

    public Freeze_Frame(C64PLA memory) {
        super(memory);
    }

    @Override
    void switch_bank(int b) {
        // ROMH sees the same 8K as ROML.
        super.switch_bank(b);
        // The one ROM answers ROMH too.
        RomHi = RomLo;
    }

    @Override
    public void readIO1() {
        GameMode8K();
    }

    @Override
    public void readIO2() {
        lines(true, true);
    }

    @Override
    public String getName() {
        return "Freeze Frame";
    }
}
