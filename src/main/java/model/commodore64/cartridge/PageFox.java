package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * PageFox: 64K ROM in 16K banks and 32K RAM in two 16K halves. The register at $DE80-$DEFF picks
 * ROM bank 0 to 2, or the RAM with bits 1 and 2 both set (bit 3 chooses its half), and switches
 * the cartridge off with bit 4; otherwise it is in 16K mode.
 */
public class PageFox extends Cartridge {
    private final int[][] ram = new int[4][8192];
    private boolean ramMapped;

    public PageFox(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() {
        // Writes to $DE00-$DE7F are ignored.
        if ((memory.cpu.AB & 0x80) != 0) {
            int value = memory.data;
            // ramMapped decides whether CRTwrite stores anything.
            ramMapped = (value & 6) == 6;
            if (ramMapped) {
                // Bit 3 shifted down gives 0 or 2, the first 8K of a half; e.g. $0E maps ram[2]
                // and ram[3].
                RomLo = ram[value >> 2 & 2];
                RomHi = ram[(value >> 2 & 2) + 1];
            } else {
                // Bits 1 and 2 give ROM bank 0 to 2, since both set means RAM.
                switch_bank(value >> 1 & 3);
            }
            lines((value & 0x10) != 0, (value & 0x10) != 0);
        }
    }

    @Override
    public void CRTwrite() {
        // Writes below $A000 go to the low 8K and the rest to the high 8K.
        if (ramMapped) {
            (memory.cpu.AB < 0xa000 ? RomLo : RomHi)[memory.cpu.AB & 0x1fff] = memory.data;
        }
        super.CRTwrite();
    }

    @Override
    public void reset() {
        super.reset();
        ramMapped = false;
    }

    @Override
    public String getName() {
        return "PageFox";
    }
}
