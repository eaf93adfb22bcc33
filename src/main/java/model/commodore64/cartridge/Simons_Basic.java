package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Simons' BASIC: 16K ROM; reading IO1 selects 8K mode, writing it 16K mode.
 */
public class Simons_Basic extends Cartridge {

    public Simons_Basic(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        GameMode8K();
    }

    @Override
    public void writeIO1() {
        lines(false, false);
    }

    @Override
    public String getName() {
        return "Simons' BASIC";
    }
}
