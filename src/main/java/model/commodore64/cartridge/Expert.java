/*
 * Models a cartridge that uses the array memory.crt gives for bank 0's low half as both ROM areas
 * and lets writes change it, with a three-position switch and buttons that reset the machine or
 * request an NMI. reset puts expertmap in front of the machine's memory bank, so every CPU read
 * and write first recomputes GAME from the switch mode, a latch and the address, then rebuilds the
 * map and forwards the access. The latch is set by resetexpert in ON mode or by the NMI logic, and
 * cleared by any IO1 access while enabled.
 */
package model.commodore64.cartridge;

import common.Command;
import common.MemoryBank;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import model.commodore64.C64PLA;

import ui.MachineSettings;

public class Expert extends Cartridge {

    /**
     * Switch positions; mode starts at OFF, matching the radio button setControlPanel selects.
     */
    private final int PRG = 0, OFF = 1, ON = 2;
    private boolean  gamelatchON; //flip flop1
    private boolean NMIlogicON; //flip flop2
    private int mode = OFF;
    private boolean enabled; //4 bit ram/srm not idle(switch in state "on") and IO1 read or write access at DE00(flip flop3 is set).
    private MemoryBank c64bank;
    MachineSettings.Grouped_Buttons buttons;
    ButtonGroup buttonGroup = new ButtonGroup();

    private final Command reset_expert = new Command() {
        public void execute() {
            resetexpert();
        }
    };
    /**
     * Each switch command sets mode and the flip flops together; PRG turns the latch on with
     * enabled off, ON arms the NMI logic with the latch off.
     */
    private final Command modePRG = new Command() {
        public void execute() {
            mode = PRG;
            gamelatchON = true;
            enabled = false;
            NMIlogicON = false;
        }
    };
    private final Command modeON = new Command() {
        public void execute() {
            mode = ON;
            gamelatchON = false;
            enabled = false;
            NMIlogicON = true;
        }
    };
    private final Command modeOFF = new Command() {
        public void execute() {
            mode = OFF;
            gamelatchON = enabled = NMIlogicON = false;
        }
    };
    /**
     * The ESM button raises an NMI only while the switch is ON.
     */
    private final Command trigger_NMI = new Command() {

        public void execute() {
            if (mode == ON) {
                memory.mos6510.NMI.trigger();
            }
        }
    };
    private final JRadioButton prg = new JRadioButton("PRG");
    private final JRadioButton off = new JRadioButton("OFF");
    private final JRadioButton on = new JRadioButton("ON");
    private final JButton reset = new JButton("RESET");
    private final JButton esm = new JButton("ESM");
    JPanel switchPos;
    private final MemoryBank expertmap;

    public Expert(C64PLA memory) {
        super(memory);
        reset.addActionListener(createActionListener(reset_expert, true));
        prg.addActionListener(createActionListener(modePRG, true));
        off.addActionListener(createActionListener(modeOFF, true));
        on.addActionListener(createActionListener(modeON, true));
        esm.addActionListener(createActionListener(trigger_NMI, true));
        buttonGroup.add(prg);
        buttonGroup.add(off);
        buttonGroup.add(on);
        switchPos = new JPanel();
        buttons = new MachineSettings.Grouped_Buttons(switchPos, new String[]{"PRG", "OFF", "ON"}, 1, 0, false);
        // Forwarding bank: CPU reads and writes recompute GAME first, while graphics reads pass
        // straight through without touching GAME.
        expertmap = new MemoryBank() {
            
            public void getGFXByte(int address) {
                c64bank.getGFXByte(address);
            }

            public void getByte() {
                setGAME();
                c64bank.getByte();
            }

            public void setByte() {
                setGAME();
                c64bank.setByte();
            }

            public int getByte(int address) {
                setGAME();
                return c64bank.getByte(address);
            }

            // Rebuilds through the saved bank, then takes whatever memory.memoryBank holds
            // afterwards as the new inner bank and puts expertmap back in front, so the wrapper
            // stays installed after each rebuild.
            public void changeMemConfig() {
                c64bank.changeMemConfig();
                c64bank = memory.memoryBank;
                memory.memoryBank = Expert.this.expertmap;
            }

            private void setGAME() {
                // Latches only when the NMI logic is armed, the NMI trigger flag is set and
                // irqTriggered() is true; this also sets enabled, so an IO1 access can then clear
                // the latch.
                if (NMIlogicON && memory.mos6510.NMI.trigger && memory.cpu.irqTriggered()) {
                    NMItriggered();
                }
                // GAME goes low only with the latch on and the address either in 0x8000-0x9fff, or
                // in 0xe000-0xffff in ON mode; e.g. ON mode with the latch on, AB 0xfffc gives
                // GAME low while AB 0xc000 gives GAME high.
                GAME = !gamelatchON || !(mode == ON && (memory.cpu.AB & 0xe000) == 0xe000 || (memory.cpu.AB & 0xe000) == 0x8000);
                changeMemConfig();
            }

            private void NMItriggered() {
                gamelatchON = enabled = true;
            }
            };
        // Both ROM areas share one array, so a write through RomLo also shows up in RomHi.
        RomHi = RomLo = memory.crt.getCartridgeBank(0, false);
    }

    /**
     * An IO1 write while enabled drops the latch, so the next CPU access sets GAME high.
     */
    public void writeIO1() {
        if (enabled) {
            gamelatchON = false;
        }
    }

    public void readIO1() {
        if (enabled) {
            gamelatchON = false;
        }
        // IO1 reads always give 0.
        memory.data = 0;
    }

    @Override
    public void CRTwrite() {
        writecartram();
    }

    /**
     * In ULTIMAX only writes to 0x8000-0x9fff reach the array; CRTwrite in other configurations
     * writes wherever it is called, indexed by the low 13 address bits.
     */
    @Override
    public void CRTwriteULTIMAX() {
        if ((memory.cpu.AB & 0xe000) == 0x8000) {
            writecartram();
        }
    }

    private void writecartram() {
        RomLo[memory.cpu.AB & 0x1fff] = memory.data;
    }

    /**
     * ON sets both flip flops, PRG sets only enabled and leaves the latch as it was, OFF clears
     * both.
     */
    private void resetexpert() {
        if (mode == ON) {
            enabled = gamelatchON = true;
        }
        else if (mode == PRG) {
            enabled = true;
        }
        else {
            enabled = gamelatchON = false;
        }
        // The CPU is reset in every mode, in ON mode with the latch already on.
        memory.cpu.reset();
        // Rebuilding the map makes the new latch state take effect at once.
        memory.memoryBank.changeMemConfig();
    }

    /**
     * Saves the current bank and installs the wrapper; unlike the base reset it does not switch
     * banks or clear cartridge interrupts.
     */
    @Override
    public void reset() {
        c64bank = memory.memoryBank;
        memory.memoryBank = expertmap;
    }

    public String getName() {
        return "Expert Cartridge";
    }

    /**
     * EXROM high and GAME low, the levels ULTIMAX() sets.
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
        panel.add(reset);
        panel.add(prg);
        panel.add(off);
        panel.add(on);
        panel.add(esm);
        panel.add(memory.c64Cartridge.ejectButton);
        off.setSelected(true);
    }
}
