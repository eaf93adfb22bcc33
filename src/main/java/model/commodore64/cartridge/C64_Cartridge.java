/*
 * Chooses, inserts and ejects the C64 cartridge and runs its control window. Loading a CRT file
 * triggers initCartridge, which maps the file's type number to a Cartridge subclass in get_cart
 * and then resets the machine. The Insert menu commands go through insert() for built-in
 * expansions such as REU, CP/M, Digimax, a blank EasyFlash, geoRAM and SwiftLink. Both paths end
 * in cartmenu(), which rebuilds the menu and panels around the active cartridge, and both publish
 * that cartridge as memory.cartridge. Menu and button actions run through
 * memory.scheduler.executeCommand rather than directly on the Swing thread.
 */
package model.commodore64.cartridge;

import common.Command;
import common.IntegratedCircuit;

import files.FileFormat;
import files.FileLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import model.commodore64.C64PLA;

import ui.Application;

public class C64_Cartridge extends IntegratedCircuit {

    /**
     * The EXROM and GAME boxes are disabled in the UI, so they only mirror the cartridge's lines;
     * reset() copies their state back into the cartridge.
     */
    private final JCheckBox exromBox = new JCheckBox("EXROM");
    final JCheckBox gameBox = new JCheckBox("GAME");
    private final JCheckBox saveOnExit = new JCheckBox("Save on Exit");
    final JButton ejectButton = new JButton("Eject");
    public final FileLoader file_loader;
    /**
     * The shared empty cartridge; it is reinstated on eject instead of building a new one.
     */
    private final Cartridge no_cartridge;
    private Cartridge cartridge;
    public boolean reu_inserted, cpm_inserted, geoRAMInserted;
    private boolean swiftLink_inserted, digimax_inserted, easyFlashInserted;
    /**
     * True only for a cartridge backed by memory.crt: a loaded CRT file or the blank EasyFlash.
     * The other expansions have their own flags.
     */
    private boolean inserted;
    private final C64PLA memory;
    private final JMenu menu;
    public final REU_cartridge reu_cart;
    public final CPM cpm;
    private final SwiftLink swiftLink;
    private final GeoRAM geoRAM;
    private final Digimax digimax;
    public final C64CartridgeUI cartridgeUI;
    public final JMenuItem crtUIMenu;

    public C64_Cartridge(final C64PLA memory) {
        this.memory = memory;
        ejectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing true as the restart argument, the same as every menu_item built below.
                memory.scheduler.executeCommand(eject, true);
            }
        });
        reu_cart = new REU_cartridge(memory);
        cpm = new CPM(memory);
        swiftLink = new SwiftLink(memory);
        digimax = new Digimax(memory);
        geoRAM = new GeoRAM(memory);
        menu = new JMenu("File");
        cartridge = no_cartridge = new Cartridge(memory);
        // Runs after a CRT file loads: it builds the matching cartridge and then does a reset with
        // it in place.
        memory.crt.action_on_load = new Command() {
            @Override
            public void execute() {
                initCartridge();
                memory.reset(true);
            }
        };
        memory.crt.eject();
        // Offers both CRT images and REU images for loading from the ./cartridge directory.
        file_loader = new FileLoader(new FileFormat[]{memory.crt, reu_cart.reu}, "", new File("./cartridge"));
        // Built last, because cartmenu() uses cartridgeUI.frame and the defaultMemConfig panel
        // that this constructor creates.
        cartridgeUI = new C64CartridgeUI();
        crtUIMenu = new JMenuItem("Cartridge");

        crtUIMenu.addActionListener(cartridgeUI.enableAtClick);

    }

    /**
     * EXROM and GAME are copied from the loaded file after get_cart, because a freshly built
     * cartridge would otherwise keep its own defaults; the checkboxes that reset reads follow them.
     */
    public void initCartridge() {
        get_cart(memory.crt.type);
        cartridge.EXROM = memory.crt.EXROM;
        cartridge.GAME = memory.crt.GAME;
        exromBox.setSelected(cartridge.EXROM);
        gameBox.setSelected(cartridge.GAME);
    }

    private void get_cart(int type) {
        // Clears every expansion flag, so a CRT cartridge replaces whatever expansion was
        // inserted.
        swiftLink_inserted = geoRAMInserted = easyFlashInserted = digimax_inserted = reu_inserted = cpm_inserted = false;
        cartridge.eject();
        inserted = true;
        switch (type) {
            // An unknown type prints its number and falls through into case -1, which leaves no
            // cartridge and ejects the image.
            default:
                System.out.println("Cartridge Type " + type);
            case -1:
                inserted = false;
                cartridge = no_cartridge;
                memory.crt.eject();
                break;
            case 0:
                cartridge = new Cartridge(memory);
                break;
            case 1:
                cartridge = new Action_Replay(memory);
                break;
            case 2:
                cartridge = new KCS_Power_Cartridge(memory);
                break;
            case 3:
                cartridge = new Final_Cartridge_III(memory);
                break;
            case 4:
                cartridge = new Simons_Basic(memory);
                break;
            case 5:
                cartridge = new Ocean_Type_1(memory);
                break;
            case 6:
                cartridge = new Expert(memory);
                break;
            case 8:
                cartridge = new Super_Games(memory);
                break;
            case 10:
                cartridge = new Epyx_FastLoad(memory);
                break;
            case 13:
                cartridge = new Final_Cartridge_I(memory);
                break;
            case 15:
                cartridge = new Game_System(memory);
                break;
            case 17:
                cartridge = new Dinamic(memory);
                break;
            case 18:
                cartridge = new Zaxxon(memory);
                break;
            case 19:
                cartridge = new Magic_Desk(memory);
                break;
            case 20:
                cartridge = new Super_Snapshot_V5(memory);
                break;
            case 32:
                cartridge = new EasyFlash(memory, true);
                break;
            case 45:
                cartridge = new Freeze_Frame(memory);
                break;
            case 46:
                cartridge = new Freeze_Machine(memory);
                break;
            case 53:
                cartridge = new PageFox(memory);
                break;
            case 60:
                cartridge = new GMod2(memory);
                break;
        }
        // Only a real cartridge is connected; the no_cartridge path skips connect().
        if (inserted) {
            cartridge.connect();
        }
        memory.cartridge = cartridge;
        cartmenu();
    }

    public Cartridge init() {
        cartmenu();
        return cartridge;
    }

    private void insert(int cart_type) {
        // Read before memory.crt.eject(), so it shows whether a CRT file was loaded when insert
        // began. Only then does the swap force a reset.
        boolean resetRequired = memory.crt.type != -1;
        memory.crt.eject();
        swiftLink_inserted = geoRAMInserted = easyFlashInserted = digimax_inserted = reu_inserted = cpm_inserted = inserted = false;
        cartridge.eject();
        switch (cart_type) {
            case 0:
                // Type 0 ejects, and because of the check cart_type > 0 below, no_cartridge is not
                // connected.
                inserted = false;
                memory.cartridge = cartridge = no_cartridge;
                break;
            case 1:
                reu_inserted = true;
                cartridge = reu_cart;
                reu_cart.reset();
                break;
            case 2:
                digimax_inserted = true;
                cartridge = digimax;
                break;
            case 3:
                cpm_inserted = true;
                cartridge = cpm;
                // The Z80 shares the 6510's breakpoint setting. The scheduler switches to the CP/M
                // clock and peripheral clock, and cpmClock.adjust is passed one third.
                cpm.cpu.e_breakpoint = memory.mos6510.e_breakpoint;
                memory.scheduler.initialise_clocks(cpm.cpmClock, memory.peripheralClock);
                cpm.cpmClock.adjust(1.0 / 3.0);
                break;
            case 4:
                // Loads an empty EasyFlash image into memory.crt and sets inserted. The blank
                // cartridge is then handled like a loaded CRT file: custom menu, eject item and
                // file details in the info panel.
                memory.crt.init(EasyFlash.emptyEasyFlash);
                easyFlashInserted = inserted = true;
                cartridge = new EasyFlash(memory, false);
                break;
            case 5:
                geoRAMInserted = true;
                cartridge = geoRAM;
                break;
            case 6:
                swiftLink_inserted = true;
                cartridge = swiftLink;
                swiftLink.reset();
                break;

        }
        if (cart_type > 0) {
            cartridge.connect();
        }
        cartmenu();
        // Assigned before the reset, so the reset runs with the new cartridge in place.
        memory.cartridge = cartridge;
        if (resetRequired) {
            memory.reset(true);
        }
    }

    /**
     * Rebuilds the File menu, the top panel and the control panel for the current cartridge. It
     * must follow every cartridge change, because the Insert labels, eject button, idle address
     * and checkboxes are all read from the current state.
     */
    private void cartmenu() {
        menu.removeAll();
        controls.removeAll();
        defaultMemConfig.removeAll();
        menu.add(file_loader.load);
        JMenu insert = new JMenu("Insert");
        // Each label toggles between Insert and Eject by its flag, and the matching command calls
        // insert with 0 to eject or with its own type number.
        insert.add(menu_item((reu_inserted ? "Eject" : "Insert") + " REU", enable_reu, true));
        insert.add(menu_item((cpm_inserted ? "Eject" : "Insert") + " CPM", enable_cpm, true));
        insert.add(menu_item((digimax_inserted ? "Eject" : "Insert") + " DIGIMAX", enable_digimax, true));
        insert.add(menu_item((easyFlashInserted ? "Eject" : "Insert") + " EasyFlash", enable_easyFlash, true));
        insert.add(menu_item((geoRAMInserted ? "Eject" : "Insert") + " geoRAM", enable_geoRAM, true));
        insert.add(menu_item((swiftLink_inserted ? "Eject" : "Insert") + " SwiftLink", enable_swiftLink, true));
        menu.add(insert);
        // Only CRT-backed cartridges and the REU get their custom menu items and an Eject entry,
        // which is labelled with memory.crt.name.
        if (inserted || reu_inserted) {
            menu.addSeparator();
            JMenuItem[] custom = cartridge.custom_menu();
            for (JMenuItem m : custom) {
                menu.add(m);
            }
            menu.add(menu_item("Eject " + memory.crt.name, eject, true));
            if(inserted)memory.mainDisplay.mainPanel.requestFocus();
        }
        // The CPU takes its idle address from the active cartridge.
        memory.cpu.idle_address = cartridge.idle_address();
        ejectButton.setEnabled(inserted || digimax_inserted || reu_inserted || cpm_inserted || geoRAMInserted || swiftLink_inserted);
        // The cartridge fills the emptied top panel first, and the EXROM and GAME boxes are
        // appended after its own components.
        cartridge.setTopPanel(defaultMemConfig);
        setDefaultMemConfigPanel();
        cartridge.setControlPanel(controls);
        exromBox.setSelected(cartridge.EXROM);
        gameBox.setSelected(cartridge.GAME);
        // The Save on Exit box is shown only for cartridges that report they can save.
        saveOnExit.setVisible(cartridge.canSave());
        cartridgeUI.frame.revalidate();
        cartridgeUI.frame.pack();
        cartridgeUI.frame.repaint();
    }

    public void enableREU() {
        insert(1);
    }

    public final Command enable_reu = new Command() {
        @Override
        public void execute() {
            // Toggles the REU by its flag. initreu() runs after either insert or eject.
            insert(reu_inserted ? 0 : 1);
            reu_cart.initreu();
        }
    };
    private final Command enable_digimax = new Command() {
        @Override
        public void execute() {
            insert(digimax_inserted ? 0 : 2);
        }
    };
    private final Command enable_cpm = new Command() {
        @Override
        public void execute() {
            insert(cpm_inserted ? 0 : 3);
        }
    };
    private final Command enable_easyFlash = new Command() {
        @Override
        public void execute() {
            insert(easyFlashInserted ? 0 : 4);
        }
    };
    public final Command enable_geoRAM = new Command() {
        @Override
        public void execute() {
            insert(geoRAMInserted ? 0 : 5);
        }
    };
    private final Command enable_swiftLink = new Command() {
        @Override
        public void execute() {
            insert(swiftLink_inserted ? 0 : 6);
        }
    };
    public final Command eject = new Command() {
        @Override
        public void execute() {
            insert(0);
        }
    };

    public void hardreset() {
        cartridge.hardreset();
    }

    @Override
    public void reset() {
        // The checkbox states go into EXROM and GAME before cartridge.reset(), so the reset uses
        // the lines last set by initCartridge or cartmenu.
        cartridge.EXROM = exromBox.isSelected();
        cartridge.GAME = gameBox.isSelected();
        cartridge.reset();
    }

    @Override
    public void snapshot() {

        // Mode 2 captures the current cartridge image into the data buffer before it is written
        // out.
        if (module.snapshot_mode == 2) {
            memory.crt.dataBuffer = cartridge.getImage();
        }
        // The fields must follow the same order in both modes: image length, a 4-byte field
        // written as 0, current bank, then image bytes. The returned length resizes the buffer
        // when it differs from the current one.
        int loadcartsize = snapshot(4, memory.crt.dataBuffer.length);
        snapshot(4, 0);
        int current_bank = snapshot(1, cartridge.current_bank);
        if (loadcartsize != memory.crt.dataBuffer.length) {
            memory.crt.dataBuffer = new byte[loadcartsize];
        }
        snapshot(memory.crt.dataBuffer);
        // Mode 1 rebuilds the cartridge from the restored image, switches it to the saved bank and
        // recomputes the memory layout, before the cartridge restores its own state.
        if (module.snapshot_mode == 1) {
            memory.crt.init(memory.crt.dataBuffer);
            get_cart(memory.crt.type);
            cartridge.switch_bank(current_bank);
            memory.memoryBank.changeMemConfig();
        }
        cartridge.snapshot();
    }

    /**
     * The scheduler runs the command, passing restart as its second argument.
     */
    private JMenuItem menu_item(String title, final Command execute, final boolean restart) {
        JMenuItem item = new JMenuItem(title);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                memory.scheduler.executeCommand(execute, restart);
            }
        });
        return item;
    }

    private final JPanel controls = new JPanel(new FlowLayout());
    private JPanel defaultMemConfig;

    public class C64CartridgeUI extends Application {

        public final JComponent cartridgeInfo = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(Color.CYAN);
                g.fillRect(0, 0, getWidth(), getHeight());
                FontMetrics fm = getFontMetrics(getFont());
                // The first baseline sits one font height minus the maximum descent from the top,
                // and each later line adds one height.
                int yPos = -fm.getMaxDescent();
                g.setColor(Color.BLACK);
                yPos += fm.getHeight();
                if (memory.c64Cartridge.inserted) {
                    g.drawString(" " + memory.crt.getVersion(), 0, yPos);
                    yPos += fm.getHeight();

                    // Types below 10 get an extra leading space, so one- and two-digit types line
                    // up. Example: type 5 prints as two spaces, then 5.
                    g.drawString((memory.crt.type < 10 ? "  " : " ") + memory.crt.type + " - " + memory.cartridge.getName(), 0, yPos);
                    yPos += fm.getHeight();

                    g.drawString(" " + memory.crt.name, 0, yPos);
                } else if (reu_inserted) {
                    g.drawString("          REU - " + reu_cart.reu.dataBuffer.length, 0, yPos);
                } else if (cpm_inserted) {
                    g.drawString("             CPM", 0, yPos);
                } else if (swiftLink_inserted) {
                    g.drawString("             SwiftLink", 0, yPos);
                    yPos += fm.getHeight();
                    g.drawString("  Speed  : " + swiftLink.baudRate, 0, yPos);
                    yPos += fm.getHeight();
                    g.drawString("  Status : " + swiftLink.statusString, 0, yPos);
                    yPos += fm.getHeight();
                    // The SwiftLink address is split on ':' into host and port. A missing part
                    // prints as empty.
                    String[] s = swiftLink.address.split(":");
                    g.drawString("  Address: " + (s.length > 0 ? s[0] : ""), 0, yPos);
                    yPos += fm.getHeight();
                    g.drawString("  Port   : " + (s.length > 1 ? s[1] : ""), 0, yPos);
                } else if (digimax_inserted) {
                    g.drawString("        DigiMax at DE00", 0, yPos);
                } else if (geoRAMInserted) {
                    g.drawString("        256KB geoRAM", 0, yPos);
                } else {
                    g.drawString("             <EMPTY>", 0, yPos);
                }
            }

            @Override
            public Dimension getPreferredSize() {
                FontMetrics fm = getFontMetrics(getFont());
                // Sized to 40 widths of 'W' by 5 text lines of the chosen font; the minimum size
                // matches it.
                return new Dimension(fm.charWidth('W') * 40, fm.getHeight() * 5);
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }

        };

        C64CartridgeUI() {
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(menu);
            frame.setJMenuBar(menuBar);
            JPanel mainPanel = new JPanel(new BorderLayout());
            JPanel top = getBox();
            exromBox.setHorizontalTextPosition(SwingConstants.LEFT);
            gameBox.setHorizontalTextPosition(SwingConstants.LEFT);
            saveOnExit.setHorizontalTextPosition(SwingConstants.LEFT);
            exromBox.setEnabled(false);
            gameBox.setEnabled(false);
            // Created here, because cartmenu() empties this panel and refills it on every
            // cartridge change.
            defaultMemConfig = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            setDefaultMemConfigPanel();
            top.add(defaultMemConfig);
            top.add(cartridgeInfo);
            Font debuggerFont = new Font("monospaced", Font.BOLD, get_font_size());
            cartridgeInfo.setFont(debuggerFont);
            mainPanel.add(top, BorderLayout.NORTH);
            mainPanel.add(controls, BorderLayout.SOUTH);
            frame.add(mainPanel);
            frame.revalidate();
            frame.pack();
            frame.setResizable(false);
        }

        @Override
        public void exit() {
            // Closing the window only hides it; the cartridge state stays as it is.
            frame.setVisible(false);
        }

    }

    private void setDefaultMemConfigPanel() {
        defaultMemConfig.add(exromBox);
        defaultMemConfig.add(gameBox);
    }

}
