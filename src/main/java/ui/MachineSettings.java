package ui;

import files.FileLoader;

import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import model.commodore64.C64PLA;
import model.commodore64.cartridge.C64_Cartridge;

/**
 * The C64's settings: its command line and its state, which holds the expansion inserted (bit 0
 * the REU, bit 1 geoRAM).
 */
public class MachineSettings {
    /**
     * State 0 clears both bits, so -default removes whichever expansion is inserted.
     */
    public final int defaultState = 0;
    /**
     * Gives Alt to the emulated machine instead of the emulator's shortcuts.
     */
    public boolean altKeyToMachine;
    private final C64PLA memory;

    public MachineSettings(C64PLA memory) {
        this.memory = memory;
    }

    /**
     * A .crt or .prg file is loaded by its type, then the scheduler runs testBenchAction; options
     * the emulator does not model, and their values, are passed over.
     */
    public void configure(String[] args) {
        C64_Cartridge cartridge = memory.c64Cartridge;
        boolean loaded = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-default":
                    updateState(defaultState);
                    break;
                case "-reusize":
                    // -reusize reads the next argument as the size, then goes on as -reu. A
                    // missing or non-numeric size throws.
                    cartridge.reu_cart.size = Integer.parseInt(args[++i]);
                    // falls through
                case "-reu":
                    // The REU is enabled only when absent, but it is initialised on every -reu or
                    // -reusize.
                    if (!cartridge.reu_inserted) {
                        cartridge.enableREU();
                    }
                    cartridge.reu_cart.initreu();
                    break;
                case "-georamsize":
                    // The size value is skipped unread; only insertion follows.
                    i++;
                    // falls through
                case "-georam":
                    if (!cartridge.geoRAMInserted) {
                        cartridge.enable_geoRAM.execute();
                    }
                    break;
                case "-cartcrt":
                    // -cartcrt only steps to its file name. The default case then loads it by
                    // extension, like any bare argument.
                    i++;
                    // falls through
                default:
                    // The bound check covers -cartcrt given last. Unknown options, their values
                    // and files that are neither .crt nor .prg load nothing and leave loaded as it
                    // was.
                    loaded |= i < args.length && load(new File(args[i]));
            }
        }
        // The test bench action runs once, after all arguments, and only if at least one file
        // loaded.
        if (loaded) {
            memory.scheduler.executeCommand(memory.scheduler.testBenchAction, true);
        }
    }

    /**
     * Returns true only for an existing file whose name ends in .crt or .prg, in any case.
     */
    private boolean load(File file) {
        String name = file.getName().toLowerCase();
        if (!file.isFile()) {
            return false;
        } else if (name.endsWith(".crt")) {
            memory.crt.read(FileLoader.readFileBytes(file));
        } else if (name.endsWith(".prg")) {
            memory.loadfile(FileLoader.readFileBytes(file), true, 0, true);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each command runs only where a bit and the inserted flag disagree. The same command both
     * inserts and removes.
     */
    public void updateState(int state) {
        C64_Cartridge cartridge = memory.c64Cartridge;
        if (((state & 1) != 0) != cartridge.reu_inserted) {
            cartridge.enable_reu.execute();
        }
        if (((state & 2) != 0) != cartridge.geoRAMInserted) {
            cartridge.enable_geoRAM.execute();
        }
    }

    public boolean alt_key() {
        return altKeyToMachine;
    }

    /**
     * Radio buttons in a panel; selected holds the value of the chosen one, the first button's
     * value being first.
     */
    public static class Grouped_Buttons {
        public int selected;
        private final int first;
        private final JRadioButton[] buttons;

        public Grouped_Buttons(JPanel panel, String[] names, int selected, int first, boolean vertical) {
            this.first = first;
            panel.setLayout(new BoxLayout(panel, vertical ? BoxLayout.PAGE_AXIS : BoxLayout.LINE_AXIS));
            ButtonGroup group = new ButtonGroup();
            buttons = new JRadioButton[names.length];
            for (int i = 0; i < names.length; i++) {
                // Each button keeps its own value. A click goes through select, so a subclass that
                // overrides select also sees clicks.
                final int value = i + first;
                buttons[i] = new JRadioButton(names[i]);
                buttons[i].addActionListener(e -> select(value));
                group.add(buttons[i]);
                panel.add(buttons[i]);
            }
            // The constructor sets the value without calling select, so an overriding select does
            // not run here.
            this.selected = selected;
            // Values map to buttons as value - first. A value outside first..first+names.length-1
            // throws.
            buttons[selected - first].setSelected(true);
        }

        public void select(int value) {
            selected = value;
            buttons[value - first].setSelected(true);
        }
    }
}
