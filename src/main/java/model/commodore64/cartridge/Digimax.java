package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * DigiMAX: four 8-bit DACs written at $DE00-$DE03; their values go to the sound chip.
 */
public class Digimax extends Cartridge {

    public Digimax(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() {
        // Only A0 and A1 count, so the four DACs repeat through $DE00-$DEFF.
        memory.scheduler.soundChip.dac[memory.cpu.AB & 3] = memory.data;
    }

    @Override
    public String getName() {
        return "DigiMAX";
    }
}
