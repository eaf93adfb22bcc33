package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Super Snapshot V5: 64K ROM in four 16K banks and 32K RAM in four 8K banks. The register at $DE00
 * sets GAME (bit 0), EXROM (bit 1 set pulls it low), the bank (bits 2 and 4) and maps the bank's
 * RAM in place of the low ROM while bit 3 is clear; IO1 shows the low ROM from $1E00.
 */
public class Super_Snapshot_V5 extends Freezer {
    private final int[][] ram = new int[4][8192];

    public Super_Snapshot_V5(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() {
        int value = memory.data;
        int bank = (value >> 2 & 1) | (value >> 3 & 2);
        switch_bank(bank);
        if ((value & 8) == 0) {
            mapRam(ram[bank]);
        }
        lines((value & 2) == 0, (value & 1) != 0);
    }

    @Override
    public void readIO1() {
        memory.data = RomLo[0x1e00 | memory.cpu.AB & 0xff];
    }

    @Override
    public String getName() {
        return "Super Snapshot V5";
    }
}
