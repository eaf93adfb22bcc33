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
    void switch_bank(int b) {
        // The super call comes first because it sets RomHi to RomLo, which this line then
        // replaces.
        super.switch_bank(b);
        // Its 16K ROM has a ROMH half of its own.
        RomHi = memory.crt.getCartridgeBank(b, true);
    }

    @Override
    public void readIO1() {
        // Both lines low gives 16K mode, using the RomHi set in switch_bank.
        lines(false, false);
    }

    @Override
    public String getName() {
        return "Freeze Machine";
    }
}
