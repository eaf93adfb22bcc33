/*
 * Base model for a cartridge on the expansion port: holds the current low and high ROM arrays and
 * the EXROM and GAME lines, and gives default behaviour that subclasses override. switch_bank
 * pulls arrays from the parsed image in memory.crt, the line setters rebuild the memory map
 * through changeMemConfig, and connect routes the two IO areas to the IO1 and IO2 handlers through
 * small IOBank adapters.
 */
package model.commodore64.cartridge;

import common.Command;
import common.IntegratedCircuit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

import model.commodore64.C64PLA;

public class Cartridge extends IntegratedCircuit {

    public int[] RomLo;
    public int[] RomHi;
    public boolean EXROM, GAME;
    int current_bank;
    final C64PLA memory;

    /**
     * The constructor calls the overridable default getters, so a subclass's versions run before
     * its own fields are set.
     */
    public Cartridge(C64PLA memory) {
        this.memory = memory;
        EXROM = getDefaultEXROM();
        GAME = getDefaultGAME();
    }

// These methods are overridden by Cartridges when IO/ROM line set
    public void readIO1() {}

    public void readIO2() {}

    /**
     * The address forms return memory.data unchanged unless overridden.
     */
    public int readIO1(int address) {
        return memory.data;
    }

    public int readIO2(int address) {
        return memory.data;
    }

    public void writeIO1() {}

    public void writeIO2() {}

    public void CRTwriteULTIMAX() {}

    /**
     * By default a write to cartridge space goes to RAM through updateRAM, while an ULTIMAX write
     * does nothing.
     */
    public void CRTwrite() {
        memory.updateRAM();
    }

    /**
     * Missing or disabled banks give memory.crt's shared 255-filled array for both halves.
     */
    void switch_bank(int b) {
        current_bank = b;
        RomLo = memory.crt.getCartridgeBank(b, false);
        RomHi = memory.crt.getCartridgeBank(b, true);
    }

    public void hardreset() {}

    /**
     * Every reset returns to bank 0 and clears cartridge interrupts; a subclass that overrides
     * switch_bank has its own version called here.
     */
    @Override
    public void reset() {
        switch_bank(0);
        memory.resetCartridgeInterrupts();
    }

    public JMenuItem[] custom_menu() {
        return new JMenuItem[0];
    }

    /**
     * EXROM low and GAME high, then the map is rebuilt; ULTIMAX below sets the opposite levels.
     */
    void GameMode8K() {
        EXROM = false;
        GAME = true;
        memory.memoryBank.changeMemConfig();
    }

    void ULTIMAX() {
        EXROM = true;
        GAME = false;
        memory.memoryBank.changeMemConfig();
    }

    /**
     * Sets both lines (true is high) and rebuilds the map.
     */
    void lines(boolean exrom, boolean game) {
        EXROM = exrom;
        GAME = game;
        memory.memoryBank.changeMemConfig();
    }

    public int idle_address() {
        return memory.idleAddress();
    }

    JMenuItem menu_item(String title, Command execute, boolean restart) {
        JMenuItem item = new JMenuItem(title);
        item.addActionListener(createActionListener(execute, restart));
        return item;
    }

    /**
     * Clicks do not run the command themselves; they hand it to memory.scheduler with the given
     * restart flag.
     */
    public ActionListener createActionListener(Command execute, boolean restart) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                memory.scheduler.executeCommand(execute, restart);
            }
        };
    }

    public String getName() {
        return "Normal Cartridge";
    }

    public void setTopPanel(JPanel panel) {
    }
    
    public void setControlPanel(JPanel panel) {
        panel.add(memory.c64Cartridge.ejectButton);
    }

    protected boolean getDefaultEXROM() {
        return memory.crt.EXROM;
    }

    protected boolean getDefaultGAME() {
        return memory.crt.GAME;
    }

    protected boolean canSave() {
        return false;
    }

    /**
     * Only the low 13 address bits select the entry, e.g. AB 0x9234 reads entry 0x1234 of RomLo.
     */
    public void readRomLo() {
        memory.data = RomLo[memory.cpu.AB & 0x1fff];
    }

    public void readRomHi() {
        memory.data = RomHi[memory.cpu.AB & 0x1fff];
    }

    public byte[] getImage() {
        return memory.crt.dataBuffer;
    }

    public void clockCycle() {}

    @Override
    public void snapshot() {}
    // Eject / Connect

    public void eject() {
        // Both IO areas go back to sid2IO, undoing connect.
        memory.dexxIO = memory.dfxxIO = memory.sid2IO;
        memory.resetCartridgeInterrupts();
    }

    public void connect() {
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
    }

    // Interface
    private final IOBank io1 = new IOBank() {

        @Override
        public void setByte() {
            writeIO1();
        }

        @Override
        public void getByte() {
            readIO1();
        }
    };
    private final IOBank io2 = new IOBank() {

        @Override
        public void setByte() {
            writeIO2();
        }

        @Override
        public void getByte() {
            readIO2();
        }
    };
}
