package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * KCS Power Cartridge: 16K ROM and 128 bytes of RAM in IO2. Reading IO1 shows the ROM and selects
 * 8K mode (A1 low) or switches the cartridge off (A1 high); writing IO1 selects 16K mode (A1 low)
 * or Ultimax (A1 high).
 */
public class KCS_Power_Cartridge extends Freezer {
    private final int[] ram = new int[128];

    public KCS_Power_Cartridge(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        // The ROM is read before the mode changes.
        memory.data = RomLo[0x1e00 | memory.cpu.AB & 0xff];
        // A1 sets EXROM, low for 8K and high for off, while GAME stays high.
        lines((memory.cpu.AB & 2) != 0, true);
    }

    @Override
    public void writeIO1() {
        // GAME is low, so A1 low gives 16K and A1 high gives Ultimax.
        lines((memory.cpu.AB & 2) != 0, false);
    }

    @Override
    public void readIO2() {
        // The 128 bytes repeat through IO2, so $DF80 reaches the same byte as $DF00.
        memory.data = ram[memory.cpu.AB & 0x7f];
    }

    @Override
    public void writeIO2() {
        ram[memory.cpu.AB & 0x7f] = memory.data;
    }

    @Override
    public String getName() {
        return "KCS Power Cartridge";
    }
}
