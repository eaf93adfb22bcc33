package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Action Replay: 32K ROM in four 8K banks and 8K RAM. The register at $DE00 sets GAME (bit 0 set
 * pulls it low), EXROM (bit 1), disables the cartridge until reset (bit 2), picks the bank (bits 3
 * and 4) and puts the RAM in place of the ROM (bit 5); IO2 shows the last page of the bank.
 */
public class Action_Replay extends Freezer {
    private final int[] ram = new int[8192];
    private boolean disabled;

    public Action_Replay(C64PLA memory) {
        super(memory);
    }

    @Override
    void switch_bank(int b) {
        super.switch_bank(b);
        // The one ROM answers ROMH too.
        RomHi = RomLo;
    }

    @Override
    public void writeIO1() {
        if (!disabled) {
            int value = memory.data;
            // Bits 3 and 4 give the bank, e.g. $18 selects bank 3.
            switch_bank(value >> 3 & 3);
            // This must come after switch_bank, which puts the ROM back in RomLo and clears
            // ramMapped.
            if ((value & 0x20) != 0) {
                mapRam(ram);
            }
            disabled = (value & 4) != 0;
            // Once disabled, both lines stay high and all IO writes and reads are ignored until
            // reset or freeze.
            lines(disabled || (value & 2) != 0, disabled || (value & 1) == 0);
        }
    }

    @Override
    public void readIO2() {
        if (!disabled) {
            // RomLo may be the RAM here, so IO2 then shows the RAM's last page.
            memory.data = RomLo[0x1f00 | memory.cpu.AB & 0xff];
        }
    }

    @Override
    public void writeIO2() {
        if (!disabled && ramMapped) {
            ram[0x1f00 | memory.cpu.AB & 0xff] = memory.data;
        }
    }

    @Override
    public void reset() {
        super.reset();
        disabled = false;
    }

    @Override
    void freeze() {
        // Cleared first so the register answers again after a freeze.
        disabled = false;
        super.freeze();
    }

    @Override
    public String getName() {
        return "Action Replay";
    }
}
