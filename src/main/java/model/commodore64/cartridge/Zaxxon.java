package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Zaxxon: a 4K ROM seen twice at $8000-$9FFF and two 8K banks at $A000; reading $8000-$8FFF maps
 * the first bank there, reading $9000-$9FFF the second.
 */
public class Zaxxon extends Cartridge {

    public Zaxxon(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readRomLo() {
        // Address bit 12 picks the bank before the read: $8xxx gives bank 0 and $9xxx bank 1.
        RomHi = memory.crt.getCartridgeBank(memory.cpu.AB >> 12 & 1, true);
        super.readRomLo();
    }

    @Override
    public String getName() {
        return "Zaxxon";
    }
}
