package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Final Cartridge I: 16K ROM; IO1 and IO2 show its ROM from $1E00. Any access to IO1 switches it
 * off, any access to IO2 back on in 16K mode.
 */
public class Final_Cartridge_I extends Cartridge {

    public Final_Cartridge_I(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        // The data is read before the switch, so this read still returns ROM.
        memory.data = RomLo[0x1e00 | memory.cpu.AB & 0xff];
        // A read counts as an access, so it switches the cartridge off too.
        writeIO1();
    }

    @Override
    public void writeIO1() {
        lines(true, true);
    }

    @Override
    public void readIO2() {
        memory.data = RomLo[0x1f00 | memory.cpu.AB & 0xff];
        // A read also switches the cartridge back on.
        writeIO2();
    }

    @Override
    public void writeIO2() {
        lines(false, false);
    }

    @Override
    public String getName() {
        return "Final Cartridge I";
    }
}
