/*
 * Decodes every CPU bus access from cpu.AB and the data field. access picks the CPU port,
 * cartridge ROM, the I/O area or RAM, going by the address, the port's bits and the cartridge's
 * EXROM and GAME, and then moves one byte between data and that target. The PLA owns the RAM, the
 * register bytes at $D000-$DFFF and the port. It also builds the CPU, the cartridges and the main
 * clock, and each tick of that clock clocks the current cartridge. A refresh each frame types
 * queued keys and repaints the display, and loadfile puts programs straight into RAM.
 */
package model.commodore64;

import common.Command;
import common.IntegratedCircuit.IOBank;
import common.Keyboard;
import common.MasterClock;
import common.MemoryBank;
import common.PLA;
import common.Scheduler;

import model.commodore64.cartridge.CRT_c64;
import model.commodore64.cartridge.C64_Cartridge;
import model.commodore64.cartridge.Cartridge;

import ui.videoOut.VideoDisplay;

/**
 * The C64's memory map: 64K of RAM, the CPU port at $00/$01 and the cartridge's EXROM and GAME
 * lines select what the CPU sees. The C64's own ROMs are not loaded, so RAM shows where they would
 * be mapped, and the chips' registers at $D000-$DDFF only hold what is written to them.
 */
public class C64PLA extends PLA {
    /**
     * The data bus: a read fills it and a write takes its value, so callers set it or read it
     * around getByte and setByte.
     */
    public int data;
    public final MOS6510 mos6510;
    public final CRT_c64 crt;
    public Cartridge cartridge;
    public final C64_Cartridge c64Cartridge;
    public final Scheduler scheduler;
    public MasterClock peripheralClock;
    public VideoDisplay mainDisplay;
    /**
     * No second SID is fitted: its area reads the open bus.
     */
    public final IOBank sid2IO = new IOBank() {
        @Override
        public void getByte() { }

        @Override
        public void setByte() { }
    };
    /**
     * Until other handlers are set, reads from the $DE00 and $DF00 areas leave data as it was, and
     * writes to them are dropped.
     */
    public IOBank dexxIO = sid2IO, dfxxIO = sid2IO;
    final int[] ram = new int[65536];
    /**
     * Register bytes for $D000-$DFFF, indexed by the low 12 bits of the address.
     */
    private final int[] io = new int[4096];
    int ddr, port;

    private final MemoryBank c64Map = new MemoryBank() {
        @Override
        public void getByte() {
            access(false);
        }

        @Override
        public void setByte() {
            access(true);
        }

        @Override
        public int getByte(int address) {
            // A peek for the debugger: cpu.AB and data are saved and put back, so the bus holds
            // the same values afterwards.
            int saveAB = cpu.AB, saveData = data;
            cpu.AB = address;
            access(false);
            int value = data;
            cpu.AB = saveAB;
            data = saveData;
            return value;
        }

        @Override
        public void getGFXByte(int address) {
            // Reads RAM only and ignores the port and cartridge mapping; the address is masked to
            // 16 bits.
            data = ram[address & 0xffff];
        }

        @Override
        public void changeMemConfig() {
            // There is one map, worked out afresh on each access, so a change of configuration
            // only needs memoryBank pointed back here.
            memoryBank = this;
        }
    };

    private final Command refresh = new Command() {
        @Override
        public void execute() {
            keyboard.typeKeys();
            mainDisplay.output.repaint();
        }
    };

    public C64PLA(Scheduler scheduler) {
        this.scheduler = scheduler;
        keyboard = new Keyboard(ram);
        clock = new MasterClock();
        // At rate 1 the scheduler runs 985248 / 50 = 19704 cycles a frame, as the cast to long
        // drops the fraction.
        clock.cycles_per_second = 985248;
        clock.cycle = new Command() {
            @Override
            public void execute() {
                // The cartridge field is read on every tick, so a cartridge swapped in later is
                // the one that gets clocked.
                cartridge.clockCycle();
            }
        };
        cpu = mos6510 = new MOS6510(this);
        memoryBank = c64Map;
        crt = new CRT_c64(this);
        c64Cartridge = new C64_Cartridge(this);
        // The current cartridge comes from the port's init, and clock.cycle needs it set before
        // the first tick.
        cartridge = c64Cartridge.init();
    }

    /**
     * The address sets the area; the port's LORAM, HIRAM and CHAREN bits (high while they are
     * inputs) and the cartridge's lines set what the area shows.
     */
    private void access(boolean write) {
        int a = cpu.AB;
        // Bits set as outputs in ddr come from port, and the rest read high. After reset ddr is 0,
        // so lines is all ones and LORAM, HIRAM and CHAREN are all set.
        int lines = port | ~ddr;
        boolean loram = (lines & 1) != 0, hiram = (lines & 2) != 0;
        // Ultimax is EXROM true with GAME false.
        boolean ultimax = cartridge.EXROM && !cartridge.GAME;
        switch (a >> 12) {
            case 0x0:
                if (a < 2) {
                    cpuPort(write, a);
                    return;
                }
                break;
            case 0x8:
            case 0x9:
                // $8000-$9FFF shows the cartridge's low ROM in Ultimax, or when EXROM is false and
                // both LORAM and HIRAM are set.
                if (ultimax || !cartridge.EXROM && loram && hiram) {
                    rom(write, ultimax, true);
                    return;
                }
                break;
            case 0xa:
            case 0xb:
                // $A000-$BFFF needs EXROM and GAME both false and HIRAM set; LORAM plays no part
                // here.
                if (!cartridge.EXROM && !cartridge.GAME && hiram) {
                    rom(write, false, false);
                    return;
                }
                break;
            case 0xd:
                // The I/O area needs CHAREN together with LORAM or HIRAM, or else Ultimax. With
                // ddr 7 and port 0 all three bits are clear, so $D000 reads RAM.
                if (ultimax || (loram || hiram) && (lines & 4) != 0) {
                    io(write, a);
                    return;
                }
                break;
            case 0xe:
            case 0xf:
                if (ultimax) {
                    rom(write, true, false);
                    return;
                }
                break;
            default:
        }
        // Ultimax leaves $1000-$7FFF and $A000-$CFFF unmapped.
        if (ultimax && a >= 0x1000) {
            // Reads then leave data unchanged, and writes are dropped.
            return;
        }
        if (write) {
            // Every address not taken by a case above is plain RAM.
            ram[a] = data;
        } else {
            data = ram[a];
        }
    }

    private void cpuPort(boolean write, int a) {
        if (write) {
            // Writes to $00 and $01 also land in the RAM underneath.
            ram[a] = data;
            if (a == 0) {
                ddr = data;
            } else {
                port = data;
            }
        } else {
            // Input bits of $01 are read from the mask 0x17. With ddr $2F and port $37, $27 comes
            // from the port and $10 from the mask, giving $37.
            data = a == 0 ? ddr : port & ddr | ~ddr & 0x17;
        }
    }

    private void rom(boolean write, boolean ultimax, boolean low) {
        // Ultimax writes and ordinary writes go to separate cartridge handlers, and reads pick the
        // low or high ROM by area.
        if (write && ultimax) {
            cartridge.CRTwriteULTIMAX();
        } else if (write) {
            cartridge.CRTwrite();
        } else if (low) {
            cartridge.readRomLo();
        } else {
            cartridge.readRomHi();
        }
    }

    /**
     * $DE00 and $DF00 go to the cartridge port; a write to the debug register $D7FF sets the exit
     * code and ends the time-to-live at once.
     */
    private void io(boolean write, int a) {
        // $DF00 is tested first, so $DF00-$DFFF goes to dfxxIO, $DE00-$DEFF goes to dexxIO, and
        // the rest of the area goes to io.
        IOBank bank = a >= 0xdf00 ? dfxxIO : a >= 0xde00 ? dexxIO : null;
        if (bank != null && write) {
            bank.setByte();
        } else if (bank != null) {
            bank.getByte();
        } else if (!write) {
            // For example, $D020 is kept at io[0x020].
            data = io[a & 0xfff];
        } else {
            io[a & 0xfff] = data;
            if (a == 0xd7ff) {
                Scheduler.exitCode = data;
                // Only a run with a time-to-live is cut short: TTL 0 makes the scheduler's next
                // check main.tick >= TTL hold, and that check runs its action.
                if (scheduler.TTL < Long.MAX_VALUE) {
                    scheduler.TTL = 0;
                }
            }
        }
    }

    public void updateRAM() {
        // Stores data at cpu.AB straight into RAM, past the mapping, so even an address mapped to
        // ROM or I/O changes.
        ram[cpu.AB] = data;
    }

    @Override
    public void updateRAM(int address, int value) {
        ram[address] = value;
    }

    @Override
    public void reset(boolean hard) {
        // ddr 0 makes every port bit an input, so LORAM, HIRAM and CHAREN read high. A hard reset
        // also resets the cartridge hard before the normal reset, and the CPU is reset last.
        ddr = port = 0;
        c64Map.changeMemConfig();
        if (hard) {
            c64Cartridge.hardreset();
        }
        c64Cartridge.reset();
        cpu.reset();
    }

    public void resetCartridgeInterrupts() {
        // setState clears the given bits, so 0xff releases each of the eight lowest NMI flags.
        mos6510.NMI.setState(0xff);
    }

    @Override
    public int idleAddress() {
        return 0xe5cd;
    }

    /**
     * CP/M's clock runs at three times the C64's; adjustCPM slows it to the C64's rate while the
     * 6510 runs.
     */
    public MasterClock cpmClock() {
        MasterClock cpmClock = new MasterClock();
        // 985248 * 3 = 2955744 cycles a second. The CP/M clock shares the main clock's cycle
        // Command, so its ticks clock the cartridge too.
        cpmClock.cycles_per_second = clock.cycles_per_second * 3;
        cpmClock.cycle = clock.cycle;
        return cpmClock;
    }

    public void adjustCPM() {
        // The rate is 1 while CP/M is enabled and a third otherwise, and 2955744 / 3 / 50 gives
        // the main clock's 19704 cycles a frame.
        c64Cartridge.cpm.cpmClock.adjust(c64Cartridge.cpm.enabled ? 1 : 1.0 / 3.0);
    }

    @Override
    public int speedType() {
        // 2 makes interrupt updates take effect at once rather than on the next cycle.
        return 2;
    }

    @Override
    public Command refreshCycle() {
        return refresh;
    }

    @Override
    public void loadfile(byte[] file, boolean fileAddress, int address, boolean autostart) {
        int start = fileAddress ? 2 : 0;
        if (fileAddress) {
            // The first two bytes give the address, low byte first, so 01 08 loads byte 2 onward
            // at $0801.
            address = (file[0] & 0xff) | (file[1] & 0xff) << 8;
        }
        for (int i = start; i < file.length; i++) {
            // Addresses wrap past $FFFF to $0000.
            ram[(address + i - start) & 0xffff] = file[i] & 0xff;
        }
        if (autostart) {
            // RUN and RETURN are queued, and the refresh types them into the keyboard buffer once
            // that buffer is empty.
            keyboard.autoPetscii(Keyboard.asciiToPetscii("RUN\n"));
        }
    }
}
