package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * Epyx FastLoad: 8K ROM kept on by a capacitor. Reading IO1 or the ROM charges it and maps the ROM;
 * 512 cycles later it has discharged and the ROM goes off. IO2 always shows the ROM's last page.
 */
public class Epyx_FastLoad extends Cartridge {
    private static final int DISCHARGE_CYCLES = 512;
    private int charge;

    public Epyx_FastLoad(C64PLA memory) {
        super(memory);
    }

    private void charge() {
        charge = DISCHARGE_CYCLES;
        // The ROM is remapped only while EXROM is high; otherwise a charge just restarts the
        // countdown.
        if (EXROM) {
            GameMode8K();
        }
    }

    @Override
    public void readIO1() {
        charge();
    }

    @Override
    public void readIO2() {
        memory.data = RomLo[0x1f00 | memory.cpu.AB & 0xff];
    }

    @Override
    public void readRomLo() {
        charge();
        super.readRomLo();
    }

    @Override
    public void clockCycle() {
        // Counts down only while charged; reaching zero switches the cartridge off once, then
        // waits for the next charge.
        if (charge > 0 && --charge == 0) {
            lines(true, true);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Starts charged, so the ROM is mapped right after reset.
        charge();
    }

    @Override
    public String getName() {
        return "Epyx FastLoad";
    }
}
