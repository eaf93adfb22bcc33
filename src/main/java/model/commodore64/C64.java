/*
 * Builds the C64 around a C64PLA and its scheduler, connects the display, video and sound objects,
 * and puts a key listener on the main panel that passes Alt key combinations to the scheduler.
 * Save State and Restore State share one snapshot routine, which runs over a ZSF stream in write
 * mode or in read mode, so the two always see the same byte order. launch puts together the window
 * and its menus, applies the command line and only then starts the scheduler thread.
 */
package model.commodore64;

import apps.testbench.TestBench;

import common.Command;
import common.MasterClock;
import common.Microcomputer;
import common.Scheduler;
import common.SoundChip;
import common.VideoChip;

import files.FileLoader;
import files.ZSF;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import ui.Application;
import ui.ApplicationInitiator;
import ui.MachineSettings;
import ui.videoOut.VideoDisplay;

/**
 * The C64: its PLA, the chip stand-ins and the main window.
 */
public class C64 extends Microcomputer {
    private final C64PLA c64;
    /**
     * The file lives in Application.jarDir, and whether it exists at start-up decides whether
     * Restore State has a saved state to read.
     */
    private final File stateFile = new File(Application.jarDir, "c64.zsf");
    /**
     * save and restore wrap the state methods as Commands, so the menu items can take them
     * together with the scheduler.
     */
    private final Command save = new Command() {
        @Override
        public void execute() {
            saveState();
        }
    };
    private final Command restore = new Command() {
        @Override
        public void execute() {
            restoreState();
        }
    };

    public C64() {
        super(new Scheduler());
        pla = c64 = new C64PLA(scheduler);
        // The base version is called here because the override below returns this very field,
        // which is still null at this point.
        c64.peripheralClock = super.peripheral();
        settings = new MachineSettings(c64);
        videoChip = new VideoChip();
        soundChip = new SoundChip();
        connectDisplay(c64.mainDisplay = new VideoDisplay());
        display.connectVideoChip(videoChip);
        // From now on the scheduler runs the PLA's refresh once a frame, which types the queued
        // keys and repaints the output.
        scheduler.refreshCycle = c64.refreshCycle();
        // Restore reads the file only when a saved state exists, whether it was saved in this run
        // or in an earlier one.
        restoreAvailable = stateFile.exists();
        display.mainPanel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Alt and Ctrl pressed on their own wait for the key that goes with them.
                if (e.isAltDown() && e.getKeyCode() != KeyEvent.VK_ALT && e.getKeyCode() != KeyEvent.VK_CONTROL) {
                    // The key and the Ctrl state are stored before altKey is queued, so the
                    // command finds them when the scheduler runs it between cycles.
                    pla.keyboard.alt_command = e.getKeyCode();
                    pla.keyboard.CTRL = e.isControlDown();
                    scheduler.executeCommand(altKey, true);
                }
            }
        });
    }

    @Override
    protected MasterClock peripheral() {
        return c64.peripheralClock;
    }

    @Override
    public void fileMenu(JMenu menu) {
        menu.add(c64.c64Cartridge.crtUIMenu);
        menu.add(menu_item(scheduler, save, true)).setText("Save State");
        menu.add(menu_item(scheduler, restore, true)).setText("Restore State");
    }

    @Override
    public ApplicationInitiator[] applicationMenuItems() {
        // Test Bench makes a new instance plugged into this machine each time it is started, while
        // Cartridge returns the cartridge port's one UI every time.
        return new ApplicationInitiator[]{new ApplicationInitiator("Test Bench") {
            @Override
            protected Application initiate() {
                TestBench testBench = new TestBench();
                testBench.plugin = plugIn(testBench);
                return testBench;
            }
        }, new ApplicationInitiator("Cartridge") {
            @Override
            protected Application initiate() {
                return c64.c64Cartridge.cartridgeUI;
            }
        }};
    }

    @Override
    public String getName() {
        return "C64";
    }

    /**
     * The 40x25 screen at $0400 as text, each line without its trailing spaces.
     */
    @Override
    public void copyFromScreen() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            // & 127 drops the top bit, so screen code $81 reads as code 1, which the string maps
            // to A. Codes 32-63 match ASCII, and codes 64-127 become spaces.
            int c = c64.ram[0x400 + i] & 127;
            text.append(c < 32 ? "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\u00a3]^_".charAt(c) : c < 64 ? (char) c : ' ');
            if (i % 40 == 39) {
                text.append('\n');
            }
        }
        // Trailing spaces are removed from each line and from the end, so an empty screen copies
        // as an empty string.
        String screen = text.toString().replaceAll(" +\n", "\n").stripTrailing();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(screen), null);
    }

    @Override
    public void saveState() {
        ZSF zsf = new ZSF();
        // A new ZSF starts in write mode, so the shared routine stores the state.
        snapshot(zsf);
        zsf.write(stateFile.getPath());
        restoreAvailable = true;
    }

    @Override
    public void restoreState() {
        if (restoreAvailable) {
            // The read-mode ZSF replays the bytes through the same routine. An unreadable file
            // gives an empty buffer, and every value then restores as 0.
            restoreState(new ZSF(FileLoader.readFileBytes(stateFile)));
        }
    }

    @Override
    public void restoreState(ZSF zsf) {
        snapshot(zsf);
    }

    /**
     * RAM, the CPU port, then the cartridge port with its cartridge.
     */
    private void snapshot(ZSF zsf) {
        // The order here is the file format. The 65536 RAM ints take 4 bytes each, so ddr sits at
        // byte 262144 and port at byte 262145, followed by the cartridge's data.
        zsf.snapshot(c64.ram);
        c64.ddr = zsf.snapshot(1, c64.ddr);
        c64.port = zsf.snapshot(1, c64.port);
        // Both the port and its current cartridge get the stream, so the snapshot calls of either
        // one write to, or read from, the same position.
        c64.c64Cartridge.module = c64.cartridge.module = zsf;
        c64.c64Cartridge.snapshot();
    }

    /**
     * Builds the machine and its window, configures it from the command line and sets it going.
     */
    public static C64 launch(String[] args) {
        C64 c64 = new C64();
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu("File");
        c64.fileMenu(file);
        menuBar.add(file);
        JMenu applications = new JMenu("Applications");
        for (ApplicationInitiator item : c64.applicationMenuItems()) {
            applications.add(item);
        }
        menuBar.add(applications);
        JFrame frame = c64.display.frame;
        frame.setJMenuBar(menuBar);
        frame.setTitle(c64.getName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        // The key listener sits on mainPanel, which must have focus to receive keys.
        c64.display.enable();
        c64.display.mainPanel.requestFocusInWindow();
        c64.start();
        // The settings are applied before scheduler.start(), so no frame runs before the command
        // line has been taken in.
        c64.settings.configure(args);
        c64.scheduler.start();
        return c64;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
