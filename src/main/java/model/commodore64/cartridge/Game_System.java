package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * C64 Game System / System 3: up to 64 8K banks; a write to $DE00+n selects bank n.
 */
public class Game_System extends Cartridge {

    public Game_System(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() {
        // The value written is ignored; e.g. a write to $DE21 selects bank 33.
        switch_bank(memory.cpu.AB & 0x3f);
    }

    @Override
    public String getName() {
        return "C64 Game System";
    }
}
