/*
 * Runs a Z80 CP/M cartridge by swapping the emulated CPU and memory map. A write to IO1 with bit 0
 * clear hands memory.cpu to the Z80 and wraps the current memory bank in cpm_map. A write with bit
 * 0 set restores the 6510 and the normal bank. Eject also restores the 6510 and the standard
 * clocks.
 */
package model.commodore64.cartridge;

import common.MasterClock;
import common.MemoryBank;
import common.Microprocessor;

import model.commodore128.Z80;
import model.commodore64.C64PLA;

public class CPM extends Cartridge {

    public boolean enabled;
    public final Microprocessor cpu;
    private MemoryBank c64bank;
    public final MasterClock cpmClock;

    // Z80 addresses are seen 0x1000 higher in C64 memory
    private final MemoryBank cpm_map = new MemoryBank() {

        @Override
        public void getGFXByte(int address) {
            c64bank.getGFXByte(address);
        }

        @Override
        public void getByte() {
            // The shared address bus is shifted for the call and then restored, so the Z80 keeps
            // its own view of it.
            int saveAB = cpu.AB;
            cpu.AB += 0x1000;
            cpu.AB &= 0xffff;
            c64bank.getByte();
            cpu.AB = saveAB;
        }

        @Override
        public void setByte() {
            int saveAB = cpu.AB;
            cpu.AB += 0x1000;
            cpu.AB &= 0xffff;
            c64bank.setByte();
            cpu.AB = saveAB;
        }

        @Override
        public int getByte(int AB) {
            AB += 0x1000;
            return c64bank.getByte(AB & 0xffff);
        }

        @Override
        public void changeMemConfig() {
            // The wrapped bank recomputes first and may replace memory.memoryBank, so the result
            // is taken as the new inner bank and the wrapper is installed again.
            c64bank.changeMemConfig();
            c64bank = memory.memoryBank;
            memory.memoryBank = cpm_map;
        }
    };

    public CPM(C64PLA memory) {
        super(memory);
        cpu = new Z80(memory, null, null);
        cpmClock = memory.cpmClock();
    }

    @Override
    public void writeIO1() {
        enable((memory.data & 1) == 0);
    }

    @Override
    public void eject() {
        super.eject();
        memory.cpu = memory.mos6510;
        memory.scheduler.initialise_clocks(memory.clock, memory.peripheralClock);
    }

    private void enable(boolean enabled) {
        // Acts only when the state changes, so a repeated write with the same bit never wraps the
        // map twice.
        if (this.enabled ^ enabled) {
            this.enabled = enabled;
            if (enabled) {
                memory.cpu = cpu;
                c64bank = memory.memoryBank;
                memory.memoryBank = cpm_map;
            } else {
                memory.cpu = memory.mos6510;
                c64bank.changeMemConfig();
            }
            memory.adjustCPM();
        }
    }

    @Override
    public void reset() {
        // The Z80 is reset and then handed back to the 6510, so a reset always ends with the C64
        // CPU running.
        cpu.reset();
        enable(false);
    }
}
