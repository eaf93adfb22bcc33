package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64PLA;

/**
 * GMod2: 512K of flash in 64 8K banks and a 2K serial EEPROM (93C86, 16-bit words). Writing $DE00
 * picks the bank while bit 6, the EEPROM's chip select, is clear; while it is set, bit 5 clocks the
 * EEPROM and bit 4 is its data in. Reading $DE00 gives the EEPROM's data out in bit 7.
 */
public class GMod2 extends Cartridge {
    /**
     * 1024 words of 16 bits make the 2K.
     */
    private final int[] eeprom = new int[1024];
    private boolean clock, writeEnabled;
    /**
     * Bits of the command taken since its start bit, or -1 while waiting for a start bit.
     */
    private int bits = -1;
    private int shift, output, outputBits, dataOut = 1;

    public GMod2(C64PLA memory) {
        super(memory);
        // Starts erased, with every word $FFFF.
        Arrays.fill(eeprom, 0xffff);
    }

    @Override
    public void writeIO1() {
        int value = memory.data;
        // Only a low-to-high edge of bit 5 clocks a bit; the clock level is tracked even while
        // chip select is off.
        boolean rising = (value & 0x20) != 0 && !clock;
        clock = (value & 0x20) != 0;
        if ((value & 0x40) == 0) {
            switch_bank(value & 0x3f);
            // With chip select off, any command or read in progress is dropped.
            bits = -1;
            outputBits = 0;
        } else if (rising) {
            clockIn(value >> 4 & 1);
        }
    }

    @Override
    public void readIO1() {
        memory.data = dataOut << 7;
    }

    /**
     * Each command is a start bit, two opcode bits and ten address bits: READ (10) shifts the word
     * out after a zero, WRITE (01) takes sixteen more bits, ERASE (11) sets the word to $FFFF, and
     * 00 with the address's top bits 11 or 00 enables or disables writing and erasing.
     */
    private void clockIn(int bit) {
        // While a READ shifts out, each clock shows the next bit, highest first, and the input bit
        // is ignored.
        if (outputBits > 0) {
            dataOut = output >> --outputBits & 1;
        } else if (bits < 0) {
            // Zeros before the start bit are skipped.
            bits = bit == 1 ? 0 : -1;
            shift = 0;
        } else {
            shift = shift << 1 | bit;
            bits++;
            // Twelve bits are two opcode bits and ten address bits; e.g. READ of word 5 is %10
            // 0000000101.
            if (bits == 12) {
                int address = shift & 0x3ff;
                switch (shift >> 10) {
                    case 0:
                        // Top address bits 11 enable and 00 disable; other values leave the state
                        // unchanged.
                        writeEnabled = address >> 8 == 3 || writeEnabled && address >> 8 != 0;
                        bits = -1;
                        break;
                    case 2:
                        output = eeprom[address];
                        outputBits = 16;
                        // The zero comes before the sixteen data bits.
                        dataOut = 0;
                        bits = -1;
                        break;
                    case 3:
                        store(address, 0xffff);
                        break;
                    default:
                }
            } else if (bits == 28) {
                store(shift >> 16 & 0x3ff, shift & 0xffff);
            }
        }
    }

    private void store(int address, int word) {
        if (writeEnabled) {
            eeprom[address] = word;
        }
        // Data out goes high and the command ends whether or not the store happened.
        dataOut = 1;
        bits = -1;
    }

    @Override
    public String getName() {
        return "GMod2";
    }
}
