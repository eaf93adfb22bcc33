package model.commodore64.cartridge;

import common.MemoryBank;

import files.FileFormat;

import java.util.Arrays;

import model.commodore64.C64PLA;

/**
 * RAM Expansion Unit: its RAM is reu.dataBuffer, sized by initreu(), and its DMA controller at
 * $DF00 moves blocks between it and the C64's memory: 0 status, 1 command, 2-3 C64 address, 4-6
 * REU address and bank, 7-8 length, 9 interrupt mask, 10 address control.
 */
public class REU_cartridge extends Cartridge {
    public final FileFormat reu = new FileFormat("reu");
    /**
     * The RAM's size in K.
     */
    public int size = 512;
    /**
     * The registers, and the values last written to them that autoload puts back.
     */
    private final int[] register = new int[11], written = new int[11];
    private MemoryBank c64bank;
    /**
     * Put in front of the memory bank while a command waits for the CPU's write to $FF00.
     */
    private final MemoryBank ff00 = new MemoryBank() {
        @Override
        public void getGFXByte(int address) {
            c64bank.getGFXByte(address);
        }

        @Override
        public void getByte() {
            c64bank.getByte();
        }

        @Override
        public void setByte() {
            c64bank.setByte();
            // The CPU's write goes through first, and the bank is put back before the transfer, so
            // the transfer's own writes can't start it again.
            if (memory.cpu.AB == 0xff00) {
                memory.memoryBank = c64bank;
                transfer();
            }
        }

        @Override
        public int getByte(int address) {
            return c64bank.getByte(address);
        }

        @Override
        public void changeMemConfig() {
            c64bank.changeMemConfig();
            // If the config change installs another bank, that bank is the one wrapped, and this
            // stays in front.
            c64bank = memory.memoryBank;
            memory.memoryBank = this;
        }
    };

    public REU_cartridge(C64PLA memory) {
        super(memory);
        initreu();
    }

    public void initreu() {
        // Allocates new, zeroed RAM; size must be set first.
        reu.dataBuffer = new byte[size * 1024];
    }

    @Override
    public void readIO2() {
        int r = memory.cpu.AB & 0x1f;
        if (r == 0) {
            // bit 4 tells 256K chips; reading clears the interrupt, end of block and error bits
            memory.data = register[0] | (reu.dataBuffer.length > 131072 ? 0x10 : 0);
            register[0] &= 0x1f;
        } else {
            // Registers 11 to 31 read $FF; unused bits of registers 9 and 10 read as ones.
            memory.data = r > 10 ? 0xff : register[r] | (r == 9 ? 0x1f : r == 10 ? 0x3f : 0);
        }
    }

    @Override
    public void writeIO2() {
        // The registers repeat every 32 bytes through IO2; status (0) can't be written.
        int r = memory.cpu.AB & 0x1f;
        if (r > 0 && r < 11) {
            register[r] = written[r] = memory.data;
            // bit 7 executes, at once with bit 4 set, else on the next write to $FF00
            if (r == 1 && (memory.data & 0x90) == 0x90) {
                transfer();
            } else if (r == 1 && (memory.data & 0x80) != 0 && memory.memoryBank != ff00) {
                c64bank = memory.memoryBank;
                memory.memoryBank = ff00;
            }
        }
    }

    /**
     * Stash (0), fetch (1), swap (2) or verify (3); a verify stops at the first difference.
     */
    private void transfer() {
        byte[] ram = reu.dataBuffer;
        int c64 = register[2] | register[3] << 8;
        int address = register[4] | register[5] << 8 | register[6] << 16;
        int length = register[7] | register[8] << 8;
        // A length of 0 means 65536 bytes; the loop also ends once a verify sets the error bit.
        for (int count = length == 0 ? 0x10000 : length; count > 0 && (register[0] & 0x20) == 0; count--) {
            // REU addresses wrap at the RAM size; e.g. $90000 with 512K reaches $10000.
            int at = address % ram.length;
            // The old REU byte is read before a swap overwrites it, so the C64 gets the old value.
            int value = ram[at] & 0xff;
            switch (register[1] & 3) {
                case 0:
                    ram[at] = (byte) memory.memoryBank.getByte(c64);
                    break;
                case 2:
                    ram[at] = (byte) memory.memoryBank.getByte(c64);
                    // falls through
                case 1:
                    write(c64, value);
                    break;
                default:
                    if (value != memory.memoryBank.getByte(c64)) {
                        register[0] |= 0x20;
                    }
            }
            // Address control bit 7 holds the C64 address and bit 6 holds the REU address.
            c64 = (register[10] & 0x80) == 0 ? c64 + 1 & 0xffff : c64;
            address = (register[10] & 0x40) == 0 ? address + 1 & 0xffffff : address;
            // length is the number of bytes left after this one.
            length = count - 1;
        }
        // End of block is set when the count ran out, including a verify whose difference came on
        // the last byte.
        if (length == 0) {
            register[0] |= 0x40;
        }
        // A finished length reads as 1, not 0.
        int[] end = {0, 0, c64 & 0xff, c64 >> 8, address & 0xff, address >> 8 & 0xff, address >> 16, Math.max(length, 1) & 0xff, Math.max(length, 1) >> 8};
        // autoload (command bit 5) puts back the addresses and length written
        System.arraycopy((register[1] & 0x20) != 0 ? written : end, 2, register, 2, 7);
        // Clears execute (bit 7) and sets bit 4, so the next command needs no $FF00 write unless
        // bit 4 is cleared again.
        register[1] = register[1] & 0x7f | 0x10;
        // Interrupts only when mask bit 7 is set and end of block or verify error is both flagged
        // and unmasked.
        if ((register[9] & 0x80) != 0 && (register[9] & register[0] & 0x60) != 0) {
            register[0] |= 0x80;
        }
    }

    private void write(int address, int value) {
        // The CPU's address bus is borrowed for setByte and then restored, so the CPU's own access
        // is unchanged.
        int saveAB = memory.cpu.AB;
        memory.cpu.AB = address;
        memory.data = value;
        memory.memoryBank.setByte();
        memory.cpu.AB = saveAB;
    }

    @Override
    public void reset() {
        super.reset();
        Arrays.fill(register, 0);
        register[1] = 0x10;
        // The length starts at $FFFF; written gets a copy, so autoload after reset puts these
        // values back.
        register[7] = register[8] = 0xff;
        System.arraycopy(register, 0, written, 0, 11);
    }

    @Override
    public String getName() {
        return "REU";
    }
}
