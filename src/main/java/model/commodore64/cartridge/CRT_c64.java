/*
 * Parses a cartridge image held as a byte buffer into numbered banks, each with an 8K low and an
 * 8K high ROM half, and hands those halves out to the cartridge models. init reads the fixed
 * header, then consumes CHIP packets through read_chip until one fails, and each packet lands in a
 * CartridgeBank via setBank. getCartridgeBank returns a bank's own arrays, or a shared 255-filled
 * array when the bank is absent or disabled. getBank rebuilds CHIP packets from a bank, and write
 * saves whatever image the active cartridge produces.
 */
package model.commodore64.cartridge;

import common.Command;
import common.IntegratedCircuit;

import files.FileFormat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import model.commodore64.C64PLA;

import ui.Application;

public class CRT_c64 extends FileFormat {

    /**
     * Run through the scheduler by read after init has filled the banks; calling init alone does
     * not run it.
     */
    public Command action_on_load;
    public String name = "";
    private int counter;
    private int number_of_banks;
    public int type;
    /**
     * Line levels copied from the header by init and set high again by eject; Cartridge takes them
     * as its default EXROM and GAME.
     */
    public boolean EXROM = true;
    public boolean GAME = true;
    /**
     * Banks keyed by bank number; entries are never removed, only disabled when the next image is
     * loaded.
     */
    private final Map<Integer, CartridgeBank> cartridgeBank = new HashMap<>();
    /**
     * Returned for every absent or disabled bank, always the same array object.
     */
    private final int[] empty_bank;
    private final C64PLA memory;

    public CRT_c64(C64PLA memory) {
        super("crt");
        this.memory = memory;
        empty_bank = newBank();
    }

    /**
     * Clears the buffer and header state but leaves cartridgeBank untouched, so banks loaded
     * earlier stay enabled until the next init disables them.
     */
    public void eject() {
        dataBuffer = new byte[0];
        GAME = true;
        EXROM = true;
        type = -1;
        counter = 0;
        number_of_banks = 0;
    }

    @Override
    public void read(byte[] buffer) {
        init(buffer);
        // Loading finishes before the command is scheduled, so action_on_load sees the new banks
        // and lines; true is passed as executeCommand's second argument.
        memory.scheduler.executeCommand(action_on_load, true);
    }

    public void init(byte[] buffer) {
        dataBuffer = buffer;
        reset();
        counter = 0;
        number_of_banks = 0;
        // After reset the eoi flag decides whether there is anything to parse; when it is set, the
        // image is treated as ejected.
        if (!eoi) {
            // Header fields are read in fixed order: 16 character signature, a four byte value
            // that is skipped, version word, type word, one byte each for EXROM and GAME (only the
            // value 1 counts as high), six skipped bytes and a 32 character name, 64 bytes in all.
            header = getString(16);
            getDWordH();
            version = getWordH();
            type = getWordH();
            EXROM = getByte() == 1;
            GAME = getByte() == 1;
            getByte();
            getByte();
            getByte();
            getByte();
            getByte();
            getByte();
            name = getString(32);

            // Banks from a previous image are disabled first, so a bank number the new image lacks
            // falls back to empty_bank; setBank re-enables the ones it loads.
            for (Map.Entry<Integer, CartridgeBank> bank : cartridgeBank.entrySet()) {
                bank.getValue().disable();
            }
            while (read_chip());
        }
        else {
            eject();
        }
    }

    public String getVersion() {
        // Splits the 16 bit version into its high and low bytes, each formatted with width 2; e.g.
        // 0x0100 gives 1 before the dot and 0 after it.
        return header + " Version: " + IntegratedCircuit.hex(2, version >> 8) + "." + IntegratedCircuit.hex(2, version & 255);
    }

    private boolean read_chip() {
        // Stops when fewer than 16 bytes, the size of a CHIP header, remain after p.
        if (dataBuffer.length < p + 16) {
            return false;
        }
        String chip_sig = "";
        for (int loop = 0; loop < 4; loop++) {
            chip_sig += (char) getByte();
        }
        // Any other four bytes end the loop in init, so no later chips are read.
        if (!chip_sig.equals("CHIP")) {
            return false;
        }
        // The packet length is skipped; rom_size alone decides how many data bytes are consumed.
        getDWordH();
        int chip_type = getWordH();
        int bank_number = getWordH();
        int load_address = getWordH();
        int rom_size = getWordH();
        int[] data = new int[rom_size];
        for (int loop = 0; loop < rom_size; loop++) {
            data[loop] = getByte();
        }
        if (rom_size > data.length) {
            System.out.println("CHIP rom ERROR");
            return false;
        }
        // Masking leaves only 0x0000, 0x2000, 0x8000 or 0xa000; e.g. 0xe000 becomes 0xa000 and
        // loads as a high half, while 0x4000 becomes 0x0000 and setBank rejects it.
        load_address &= 0xa000;
        // The bank entry is created even if setBank then rejects the chip, leaving it disabled
        // with both sizes 0.
        if (!cartridgeBank.containsKey(bank_number)) {
            cartridgeBank.put(bank_number, new CartridgeBank(bank_number));
        }
        CartridgeBank currentBank = cartridgeBank.get(bank_number);
        currentBank.setBank(load_address, data, chip_type);
        return true;
    }

    /**
     * Judged by the half's size, not by the enabled flag.
     */
    public boolean bankExists(int bank, boolean hi) {
        if (cartridgeBank.containsKey(bank)) {
            return hi ? cartridgeBank.get(bank).hiRomSize > 0 : cartridgeBank.get(bank).loRomSize > 0;
        }
        return false;
    }

    /**
     * Returns a fresh 8K array filled with 255, the value unloaded ROM reads as here.
     */
    public int[] newBank() {
        int[] newBank = new int[8192];
        for (int l = 0; l < newBank.length; l++) {
            newBank[l] = 255;
        }
        return newBank;
    }

    /**
     * Returns the bank's live array, not a copy, so writes through it change the bank; a bank
     * enabled with only one half loaded still returns the other half's array.
     */
    public int[] getCartridgeBank(int bank, boolean hi) {
        if (cartridgeBank.containsKey(bank)) {
            CartridgeBank currentBank = cartridgeBank.get(bank);
            if (currentBank.enabled) {
                return hi ? currentBank.hiRom : currentBank.loRom;
            }
        }
        return empty_bank;
    }

    /**
     * Refills one half with 0xff without changing its size or enabled flag; absent banks are
     * ignored.
     */
    public void eraseBank(int bank, boolean hi) {
        if (cartridgeBank.containsKey(bank)) {
            if (hi) {
                cartridgeBank.get(bank).eraseHi();
            }
            else {
                cartridgeBank.get(bank).eraseLo();
            }
        }
    }

    /**
     * Unlike getCartridgeBank, creates the bank when missing and always enables it, so the caller
     * gets the bank's own writable array; a half used for the first time is filled with 255 and
     * marked as a full 8K.
     */
    public int[] getUniqueCartridgeBank(int bank, boolean hi) {
        if (!cartridgeBank.containsKey(bank)) {
            cartridgeBank.put(bank, new CartridgeBank(bank));
        }
        CartridgeBank currentBank = cartridgeBank.get(bank);
        int[] rom = hi ? currentBank.hiRom : currentBank.loRom;
        if (hi && currentBank.hiRomSize == 0) {
            for (int i = 0; i < rom.length; rom[i++] = 255);
            currentBank.hiRomSize = 8192;
        }
        else if (!hi && currentBank.loRomSize == 0) {
            for (int i = 0; i < rom.length; rom[i++] = 255);
            currentBank.loRomSize = 8192;
        }
        currentBank.enabled = true;
        return rom;
    }

    /**
     * One numbered bank: two fixed 8K arrays plus the size and CHIP type each half was loaded
     * with; a size of 0 means that half has no data.
     */
    public class CartridgeBank {
        private int loRomSize;
        private int hiRomSize;
        private boolean enabled;
        private int loRomType;
        private int hiRomType;
        private final int bankNumber;
        private final int[] loRom = new int[8192];
        private final int[] hiRom = new int[8192];

        public CartridgeBank(int bankNumber) {
            this.bankNumber = bankNumber;
        }

        /**
         * With full, builds one 16400 entry packet holding both halves back to back; otherwise one
         * packet per loaded half, low first, so with 8K in each the result is 2 × 8208 = 16416
         * entries.
         */
        public int[] getBank(boolean full) {
            // each CHIP packet carries a 16 byte header in front of its data
            int[] packet = new int[full ? 16 + 16384 : (loRomSize > 0 ? 16 + loRomSize : 0) + (hiRomSize > 0 ? 16 + hiRomSize : 0)];
            if (full) {
                getPacket(packet, 0x8000, 16384, 0);
            }
            else {
                int offset = 0;
                if (loRomSize > 0) {
                    getPacket(packet, 0x8000, loRomSize, 0);
                    // The high packet starts after the low packet's header and data, e.g. at 8208
                    // for an 8K low half.
                    offset += loRomSize + 16;
                }
                if (hiRomSize > 0) {
                    getPacket(packet, 0xa000, hiRomSize, offset);
                }
            }
            return packet;
        }

        /**
         * Fills a 16 entry header at offset: the signature read_chip checks, total size high byte
         * first at 6 and 7, type at 9, bank at 11, load address at 12 and 13, data size at 14 and
         * 15; entries 4, 5, 8 and 10 stay 0 from the fresh array.
         */
        private void getPacket(int[] packet, int address, int size, int offset) {
            int totalSize = 16 + size;
            packet[offset] = 0x43;
            packet[offset + 1] = 0x48;
            packet[offset + 2] = 0x49;
            packet[offset + 3] = 0x50;
            packet[offset + 6] = totalSize >> 8;
            packet[offset + 7] = totalSize & 0xff;
            packet[offset + 9] = address == 0x8000 ? loRomType : hiRomType;
            packet[offset + 11] = bankNumber;
            packet[offset + 12] = address >> 8;
            packet[offset + 13] = address & 0xff;
            packet[offset + 14] = size >> 8;
            packet[offset + 15] = size & 0xff;
            // A 16384 size copies the low half to 16 and the high half to 8208 just after it,
            // without using offset; getBank(true) calls it with offset 0.
            if (size == 16384) {
                System.arraycopy(loRom, 0, packet, 16, 8192);
                System.arraycopy(hiRom, 0, packet, 8208, 8192);
            }
            else {
                int[] rom = address == 0x8000 ? loRom : hiRom;
                System.arraycopy(rom, 0, packet, offset + 16, size);
            }
        }

        /**
         * Accepts CHIP types 0 to 2 and addresses that reduce to 0x8000 under 0x9fff, i.e. 0x8000
         * or 0xa000; a rejected chip prints a message and leaves the bank unchanged.
         */
        private void setBank(int address, int[] data, int type) {
            if (type > 2 || type < 0) {
                System.out.println("Unrecognised ROM type:" + type);
                return;
            }
            if ((address & 0x9fff) != 0x8000) {
                System.out.println("Invalid Cartridge Chip address :" + address);
                return;
            }
            // A 4K chip is copied twice so the 8K half mirrors it, e.g. entry 0x1000 repeats entry
            // 0.
            if (data.length == 4096) {
                address &= 0x2000;
                boolean lo = address == 0;
                int[] rom = lo ? loRom : hiRom;
                if (lo) {
                    loRomSize = 4096;
                    loRomType = type;
                }
                else {
                    hiRomSize = 4096;
                    hiRomType = type;
                }
                System.arraycopy(data, 0, rom, 0, 4096);
                System.arraycopy(data, 0, rom, 4096, 4096);
            }
            else if (data.length == 8192) {
                address &= 0x2000;
                boolean lo = address == 0;
                int[] rom = lo ? loRom : hiRom;
                if (lo) {
                    loRomSize = 8192;
                    loRomType = type;
                }
                else {
                    hiRomSize = 8192;
                    hiRomType = type;
                }
                System.arraycopy(data, 0, rom, 0, 8192);
            }
            else if (data.length == 16384) {
                System.arraycopy(data, 0, loRom, 0, 8192);
                System.arraycopy(data, 8192, hiRom, 0, 8192);
                hiRomSize = 8192;
                loRomSize = 8192;
                loRomType = hiRomType = type;
            }
            else {
                System.out.println("Invalid Cartridge Chip Content size :" + data.length);
                return;
            }
            enabled = true;
        }

        /**
         * Zeroing the sizes makes bankExists and getBank treat both halves as empty; the array
         * contents are kept.
         */
        private void disable() {
            hiRomSize = 0;
            loRomSize = 0;
            enabled = false;
        }

        private void eraseHi() {
            for (int i = 0; i < hiRom.length; hiRom[i++] = 0xff);
        }

        private void eraseLo() {
            for (int i = 0; i < loRom.length; loRom[i++] = 0xff);
        }
    }

    @Override
    public void write(String filename) {
        // Splits at the last dot only, e.g. disk.v2.crt gives disk.v2, and a name with no dot is
        // kept whole, before .crt is appended.
        String[] temp = filename.split("\\.(?=[^\\.]+$)");
        // The bytes come from the active cartridge's getImage, so an EasyFlash writes its rebuilt
        // image while cartridges keeping the base getImage write the loaded buffer.
        Application.writeFile(new File(temp[0] + ".crt"), memory.cartridge.getImage());
    }
}
