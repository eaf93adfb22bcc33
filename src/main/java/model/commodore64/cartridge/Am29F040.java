/*
 * Emulates the command interface of a flash chip behind one 8 KB cartridge window, chosen by hi.
 * Each write goes to execute(), which moves a step counter through unlock writes to a command:
 * autoselect, program one byte, or a further sequence that erases a sector. read() returns
 * autoselect ID bytes or the byte of the current bank array. getCartridgeBank must run before any
 * read or program write, because it supplies that array.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Am29F040 {

    private final boolean hi;
    /**
     * One flag for each of 64 banks, seeded from whether the loaded image has the bank; sector
     * erase clears it and programming a byte sets it again.
     */
    boolean[] notErased = new boolean[64];
    /**
     * Null until getCartridgeBank runs; both read() and the program step index it with the low 13
     * bits of the address.
     */
    private int[] rom;
    private int readMode = 0;
    private int step;
    /**
     * The constructor's mask with 0x555 or 0x2aa OR-ed in, compared against the full CPU address;
     * a mask of 0x8000, for example, gives 0x8555 and 0x82aa.
     */
    private final int mask5555, mask2aaa;
    private final C64PLA memory;
    private int currentBank;

    public Am29F040(int mask, boolean hi, C64PLA memory) {
        mask5555 = mask | 0x555;
        mask2aaa = mask | 0x2aa;
        this.hi = hi;
        this.memory = memory;
        for (int i = 0; i < 64; i++) {
            notErased[i] = memory.crt.bankExists(i, hi);
        }
    }

    /**
     * Steps 0 and 1 take the AA/55 unlock pair and step 2 the command. Steps 3 to 5 repeat the
     * unlock and take the erase command, and step 8 stores the next written byte. A mismatch
     * returns to step 0 with normal reads.
     */
    void execute() {
        switch (step) {
            case 0:
                if (memory.data == 0xf0) {
                    readMode = 0;
                    break;
                }
                if (memory.cpu.AB == mask5555 && memory.data == 0xaa) {
                    step++;
                    break;
                }
                readMode = 0;
                return;
            case 1:
                if (memory.cpu.AB == mask2aaa && memory.data == 0x55) {
                    step++;
                    break;
                }
                step = 0;
                readMode = 0;
                return;
            case 2:
                // A write at step 2 to any other address, or of an unknown command, returns to
                // step 0.
                if (memory.cpu.AB == mask5555) {
                    switch (memory.data) {
                        case 0x80:
                            step++;
                            return;
                        case 0x90:
                            // autoselect: manufacturer / device id reads
                            readMode = 2;
                            step = 0;
                            return;
                        case 0xa0:
                            step = 8;
                            return;
                        case 0xf0:
                            step = 0;
                            readMode = 0;
                            return;
                        default:
                            break;
                    }
                }
                step = 0;
                readMode = 0;
                break;
            case 3:
                if (memory.cpu.AB == mask5555 && memory.data == 0xaa) {
                    step++;
                    break;
                }
                step = 0;
                readMode = 0;
                return;
            case 4:
                if (memory.cpu.AB == mask2aaa && memory.data == 0x55) {
                    step++;
                    break;
                }
                step = 0;
                readMode = 0;
                return;
            case 5:
                if (memory.cpu.AB == mask5555 && memory.data == 0x10) {
                    System.out.println("Chip Erase Not implemented");
                    break;
                }
                if (memory.data == 0x30) {
                    // sector erase: 8 banks per sector
                    int start = currentBank & ~7;
                    int end = start + 8;
                    for (int i = start; i < end; i++) {
                        memory.crt.eraseBank(i, hi);
                        notErased[i] = false;
                    }
                    step = 0;
                    break;
                }
                step = 0;
                readMode = 0;
                return;
            case 8:
                // Writes into the array last returned by getCartridgeBank, so a program lands only
                // in the selected bank.
                rom[memory.cpu.AB & 0x1fff] = memory.data;
                if (!notErased[currentBank]) {
                    notErased[currentBank] = true;
                }
                // falls through
            default:
                step = 0;
        }
    }

    int read() {
        switch (readMode) {
            case 2:
                // Masking with 0x9fff folds the 0x8000 and 0xA000 windows onto 0x8000. Offsets 0,
                // 1 and 2 of either window give 1, 0xa4 and 0; other addresses read the array.
                if ((memory.cpu.AB & 0x9fff) < 0x8003) {
                    switch (memory.cpu.AB & 3) {
                        case 0:
                            return 1;
                        case 1:
                            return 0xa4;
                        case 2:
                            return 0;
                        default:
                            break;
                    }
                }
                break;
            default:
        }
        return rom[memory.cpu.AB & 0x1fff];
    }

    /**
     * Records the bank for erase and program tracking, and swaps the array that reads and
     * programming use.
     */
    public int[] getCartridgeBank(int bank) {
        currentBank = bank;
        return rom = memory.crt.getUniqueCartridgeBank(bank, hi);
    }
}
