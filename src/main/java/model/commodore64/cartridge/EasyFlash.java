/*
 * Models a flash cartridge with 64 banks, each pairing an 8K low and an 8K high flash chip, plus a
 * bank register and a mode register written through IO1 and 256 bytes of RAM behind IO2. Writing
 * the bank register switches RomLo and RomHi to the chips' arrays; writing the mode register sets
 * EXROM and GAME from a lookup table and rebuilds the memory map. ROM reads and cartridge writes
 * go to the two Am29F040 objects, and getImage turns chips that are not erased back into an image
 * with the header layout CRT_c64.init reads.
 */
package model.commodore64.cartridge;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import model.commodore64.C64PLA;

public class EasyFlash extends Cartridge {

    /**
     * Holds just the 64 byte header, filled once by the static block.
     */
    public static final byte[] emptyEasyFlash = new byte[64];
    private final JToggleButton bootSwitch = new JToggleButton("Boot");
    private final int EASYFLASH_N_BANK_BITS = 6;
    /**
     * 6 bank bits give 64 banks and a mask of 63.
     */
    private final int EASYFLASH_N_BANKS = (1 << EASYFLASH_N_BANK_BITS);
    private final int EASYFLASH_BANK_MASK = (EASYFLASH_N_BANKS - 1);
    private int easyflash_register_00;
    private int easyflash_register_02;
    private final int easyflash_jumper;
    private final Am29F040 flashLo, flashHi;
    private final int[] easyflash_memconfig;
    private final int[] ram;

    // Construction
    static {
        createHeader(emptyEasyFlash);
    }

    public EasyFlash(C64PLA memory, boolean bootSwitchSet) {
        super(memory);
        flashLo = new Am29F040(0x8000, false, memory);
        flashHi = new Am29F040(0xe000, true, memory);
        easyflash_jumper = 0;
        // Indexed by the low three bits of the mode register; bit 1 of an entry gives EXROM and
        // bit 0 clear gives GAME.
        easyflash_memconfig = new int[]{3, 3, 1, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1};
        ram = new int[256];
        for (int l = 0; l < 256; l++) {
            ram[l] = 255;
        }
        switch_bank(0);
        bootSwitch.setSelected(bootSwitchSet);
        memory.c64Cartridge.gameBox.setSelected(!bootSwitchSet);
        bootSwitch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                memory.c64Cartridge.gameBox.setSelected(!bootSwitch.isSelected());
            }
        });
        // GAME follows the boot switch, replacing the default low level, and the gameBox checkbox
        // shows the same state as GAME.
        GAME = !bootSwitchSet;
        module = memory.c64Cartridge.module;
    }

    @Override
    public void CRTwrite() {
        // Writes below 0xa000 are also passed to the low flash chip before super.CRTwrite writes
        // RAM.
        if (memory.cpu.AB < 0xa000) {
            flashLo.execute();
        }
        super.CRTwrite();
    }

    public void writeIO2() {
        ram[memory.cpu.AB & 0xff] = memory.data;
    }

    @Override
    public void CRTwriteULTIMAX() {
        // In ULTIMAX no RAM is written; the address picks which chip handles the write.
        if (memory.cpu.AB < 0xa000) {
            flashLo.execute();
        }
        else {
            flashHi.execute();
        }
    }

    void switch_bank(int b) {
        // Masking keeps the bank in 0 to 63, e.g. 0x45 selects bank 5.
        current_bank = b & EASYFLASH_BANK_MASK;
        RomLo = flashLo.getCartridgeBank(current_bank);
        RomHi = flashHi.getCartridgeBank(current_bank);
    }

    public void writeIO1() {
        // Bit 1 of the address picks the register: clear for the bank register, set for the mode
        // register.
        switch (memory.cpu.AB & 2) {
            case 0:
                easyflash_register_00 = memory.data & EASYFLASH_BANK_MASK;
                switch_bank(easyflash_register_00);
                break;
            case 2:
                // Mask 0x87 keeps bits 7 and 0 to 2; e.g. writing 0x07 picks table entry 1, giving
                // EXROM low and GAME low, while 0x05 picks entry 3, giving EXROM high and GAME
                // low.
                easyflash_register_02 = memory.data & 0x87;
                int mem_mode = easyflash_memconfig[easyflash_register_02 & 0x07];
                EXROM = ((mem_mode & 0x2) == 0x2);
                GAME = ((mem_mode & 0x1) == 0x0);
                memory.memoryBank.changeMemConfig();
                break;
        }
    }

    public void readIO1() {
        // Reads return the stored register values, masked as they were written.
        memory.data = (memory.cpu.AB & 2) == 2 ? easyflash_register_02 : easyflash_register_00;
    }

    public void readIO2() {
        memory.data = ram[memory.cpu.AB & 0xff];
    }

    /**
     * Unlike readIO2(), returns the RAM byte without going through memory.data.
     */
    public int readIO2(int address) {
        return ram[address & 0xff];
    }

    @Override
    public void hardreset() {
        // Only the RAM is cleared to 0xff; registers and flash contents stay.
        for (int i = 0; i < ram.length; ram[i++] = 0xff);
    }

    @Override
    public void snapshot() {
        snapshot(ram);
        // the lines as its mode register left them, not as a rebuilt cartridge boots
        EXROM = snapshot(1, EXROM ? 1 : 0) != 0;
        GAME = snapshot(1, GAME ? 1 : 0) != 0;
    }

    public String getName() {
        return "EasyFlash";
    }

    /**
     * Default lines are EXROM high and GAME low, the levels ULTIMAX() sets, though the constructor
     * then sets GAME from the boot switch.
     */
    @Override
    protected boolean getDefaultEXROM() {
        return true;
    }

    @Override
    protected boolean getDefaultGAME() {
        return false;
    }

    @Override
    public void setControlPanel(JPanel panel) {
        panel.add(bootSwitch);
        panel.add(new JButton(memory.c64Cartridge.file_loader.save_as));
        panel.add(memory.c64Cartridge.ejectButton);
    }

    public void readRomLo() {
        memory.data = flashLo.read();
    }

    public void readRomHi() {
        memory.data = flashHi.read();
    }

    /**
     * Each chip not erased adds a 0x2010 byte packet, 16 header bytes plus 8K, after the 0x40 byte
     * header; e.g. two such chips give 0x40 + 2 × 0x2010 = 0x4060 bytes.
     */
    public byte[] getImage() {
        int size = 0x40;
        for (int i = 0; i < EASYFLASH_N_BANKS; i++) {
            if (flashLo.notErased[i]) {
                size += 0x2010;
            }
            if (flashHi.notErased[i]) {
                size += 0x2010;
            }
        }
        byte[] image = new byte[size];
        createHeader(image);
        int offset = 0x40;
        for (int i = 0; i < EASYFLASH_N_BANKS; i++) {
            if (flashLo.notErased[i]) {
                // The notErased flags of the flash chips decide which packets are written, while
                // each packet's data comes from memory.crt's bank arrays.
                offset = createChip(offset, image, i, 0x8000, memory.crt.getCartridgeBank(i, false));
            }
            if (flashHi.notErased[i]) {
                offset = createChip(offset, image, i, 0xa000, memory.crt.getCartridgeBank(i, true));
            }
        }
        return image;
    }

    /**
     * Writes a CHIP packet in the layout read_chip parses: sizes and address high byte first, type
     * byte 2 and the bank number in one byte; returns the offset just past the data.
     */
    private int createChip(int offset, byte[] image, int bankNumber, int address, int[] chip) {
        int totalSize = 0x10 + chip.length;
        image[offset] = 0x43;
        image[offset + 1] = 0x48;
        image[offset + 2] = 0x49;
        image[offset + 3] = 0x50;
        image[offset + 6] = (byte) (totalSize >> 8);
        image[offset + 7] = (byte) (totalSize & 0xff);
        image[offset + 9] = 2;
        image[offset + 11] = (byte) bankNumber;
        image[offset + 12] = (byte) (address >> 8);
        image[offset + 13] = (byte) (address & 0xff);
        image[offset + 14] = (byte) (chip.length >> 8);
        image[offset + 15] = (byte) (chip.length & 0xff);
        offset += 0x10;
        // Each value is masked to 8 bits before narrowing to byte.
        for (int j = 0; j < chip.length; image[offset++] = (byte) (chip[j++] & 0xff));
        return offset;
    }

    /**
     * Fills fields in the order CRT_c64.init reads them: 16 character signature, a four byte field
     * ending in 0x40 at 0x13, version 0x0100 at 0x14, type word 0x0020 at 0x16, EXROM byte 1 and
     * GAME byte 0 at 0x18 and 0x19, then the name at 0x20.
     */
    private static void createHeader(byte[] image) {
        int offset = 0;
        String headerString = "C64 CARTRIDGE   ";
        while (offset < headerString.length()) {
            image[offset] = (byte) headerString.charAt(offset++);
        }
        offset = 0x13;
        image[offset++] = 0x40;
        image[offset++] = 0x01;
        image[offset++] = 0;
        image[offset++] = 0;
        image[offset++] = 0x20;
        image[offset++] = 0x01;
        image[offset++] = 0;
        offset = 0x20;
        String name = "EasyFlash";
        int i = 0;
        while (i < name.length()) {
            image[offset++] = (byte) name.charAt(i++);
        }
    }
}
