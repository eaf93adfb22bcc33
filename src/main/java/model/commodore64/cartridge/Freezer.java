package model.commodore64.cartridge;

import common.Command;

import javax.swing.JButton;
import javax.swing.JPanel;

import model.commodore64.C64PLA;

/**
 * A cartridge with a freeze button beside Eject: it pulls NMI and maps bank 0 in Ultimax mode.
 * Its RAM can stand in RomLo, where writes to $8000-$9FFF reach it until the next bank switch.
 */
abstract class Freezer extends Cartridge {
    boolean ramMapped;
    private final JButton freezeButton = new JButton("Freeze");
    private final Command freeze = new Command() {
        @Override
        public void execute() {
            // The bank is mapped before NMI fires, so the NMI is taken with the cartridge in
            // Ultimax.
            freeze();
            memory.mos6510.NMI.trigger();
        }
    };

    Freezer(C64PLA memory) {
        super(memory);
        freezeButton.addActionListener(createActionListener(freeze, true));
    }

    @Override
    void switch_bank(int b) {
        // Cleared before the switch, so every bank switch unmaps the RAM; subclasses call mapRam
        // afterwards.
        ramMapped = false;
        super.switch_bank(b);
    }

    void mapRam(int[] ram) {
        RomLo = ram;
        ramMapped = true;
    }

    @Override
    public void CRTwrite() {
        // RAM writes take the same path in every mode, not just in Ultimax.
        CRTwriteULTIMAX();
        super.CRTwrite();
    }

    @Override
    public void CRTwriteULTIMAX() {
        // Only $8000-$9FFF reach the RAM; e.g. $8123 writes index $0123.
        if (ramMapped && memory.cpu.AB < 0xa000) {
            RomLo[memory.cpu.AB & 0x1fff] = memory.data;
        }
    }

    void freeze() {
        switch_bank(0);
        ULTIMAX();
    }

    @Override
    public void setControlPanel(JPanel panel) {
        panel.add(freezeButton);
        super.setControlPanel(panel);
    }
}
