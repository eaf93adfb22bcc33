/*
 * Base machine that the interface drives: it holds the settings, the video and sound chips and the
 * display, and turns menu picks, Alt-key shortcuts, remote commands, config changes and test-bench
 * requests into Command objects passed to scheduler.executeCommand instead of acting on them at
 * once. Two fields carry data to those commands: args is read by conf and newState is read by
 * config, so each is written just before its command is handed over. The test-bench plug-in is
 * built once and swaps the scheduler's refresh cycle and TTL while tests run. The hook methods do
 * nothing here and are left for concrete machines to override.
 */
package common;

import apps.testbench.TestBench;
import apps.testbench.TestBenchPlugIn;

import files.FileLoader;
import files.ZSF;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ui.Application;
import ui.ApplicationInitiator;
import ui.ControlPanel;
import ui.MachineSettings;
import ui.videoOut.VideoDisplay;

public class Microcomputer extends Motherboard {
    /**
     * The screenshot fields are set together by setScreenshot, so the icon, the compressed bytes
     * and their length stay in step.
     */
    public boolean restoreAvailable;
    public boolean stateChanged;
    public ImageIcon screenshot;
    public byte[] screenShotCompressed;
    public int screenShotSize;

    public boolean ready = false;
    /**
     * Written by requestConfigChange and read only when the scheduler runs config; a second
     * request before that replaces the first.
     */
    private int newState;
    public MachineSettings settings;
    public VideoChip videoChip;
    public SoundChip soundChip;

    protected final Scheduler scheduler;
    protected final Command hardReset, softReset;
    protected VideoDisplay display;
    public ControlPanel control_panel;
    /**
     * When executed, this ends the whole process with exit status 1.
     */
    public Command actionOnTTL = new Command() {
        @Override
        public void execute() {
            System.exit(1);
        }
    };
    /**
     * Buffer shared between scheduleCommand, the plug-in's execute and conf; a later call
     * overwrites it even if conf has not yet run.
     */
    private String[] args;

    /**
     * Both reset commands are built once here, so altKey and remoteCommand reuse the same
     * instances.
     */
    public Microcomputer(Scheduler scheduler) {
        this.scheduler = scheduler;
        hardReset = reset(true);
        softReset = reset(false);
    }

    /**
     * The bytes must be non-null, because their length is read straight away.
     */
    public void setScreenshot(byte[] screenShotCompressed) {
        this.screenShotCompressed = screenShotCompressed;
        screenShotSize = screenShotCompressed.length;
        screenshot = new ImageIcon(screenShotCompressed);
    }

    final public Command conf = new Command() {
        @Override
        public void execute() {
            settings.configure(args);
        }
    };
    public void scheduleCommand(String command) {
        // A single command is wrapped as a one-element argument array for settings.configure.
        args = new String[]{ command };
        scheduler.executeCommand(conf, true);
    }

    private final Command config = new Command() {
        @Override
        public void execute() {
            settings.updateState(newState);
        }
    };

    protected int width, height;
    /**
     * Second clock given to the scheduler in start, fixed at 1,000,000 cycles per second.
     */
    protected MasterClock peripheral() {
        MasterClock clock = new MasterClock();
        clock.cycles_per_second = 1000000;
        return clock;
    }
    protected int button = 1;
    /**
     * Saves the output size and the zero-based index of the selected size button for wakeup, and
     * clears keyboard state before the controls are hidden.
     */
    public void suspend() {
        pla.keyboard.reset_keyboard();
        width = display.output.screenWidth;
        height = display.output.screenHeight;
        button = display.screen_size_control.selected - 1;
        display.screenControls.setVisible(false);
    }
    /**
     * Reuses the values saved by suspend; before any suspend, width and height are 0 and button is
     * 1.
     */
    public void wakeup() {
        display.connectVideoChip(videoChip);
        display.setSize(width, height, button);
    }
    public void fileMenu(JMenu menu) { }

    public void start() {
        // The sound chip is set before the clocks are initialised, and the hard reset comes last.
        scheduler.set_sound_chip(soundChip);
        scheduler.initialise_clocks(pla.clock(), peripheral());
        pla.reset(true);
    }
    private TestBenchPlugIn testBenchPlugIn;
    /**
     * The plug-in is cached, so the TestBench passed on the first call is the one every later call
     * uses.
     */
    public TestBenchPlugIn plugIn(TestBench testBench) {
        if (testBenchPlugIn != null) {
            return testBenchPlugIn;
        }
        return testBenchPlugIn = new TestBenchPlugIn() {
            private final Command testBenchResult = new Command() {
                @Override
                public void execute() {
                    // Reports the exit code, then sets it back to 1 so that the next test also
                    // times out unless it writes its own.
                    testBench.setResult(Scheduler.exitCode);
                    Scheduler.exitCode = 1;
                }
            };
            private final Command testBenchAction = new Command() {
                @Override
                public void execute() {
                    // Arms a TTL of 250000 that is tied to testBenchResult, so the test's exit
                    // code is reported through that command.
                    scheduler.set_TTL(250000, testBenchResult);
                }
            };
            final Command refreshCycle = pla.refreshCycle();

            final Command stop = new Command() {
                @Override
                public void execute() {
                    testBench.setResult(-1);
                }
            };

            // Runs the normal refresh, then shows elapsed and remaining time in the status text.
            final Command pluginRefreshCycle = new Command() {
                @Override
                public void execute() {
                    refreshCycle.execute();
                    // now is in nanoseconds; dividing by 1e9 gives whole seconds, e.g. 2,500,000,000
                    // gives 2.
                    int totalTestTime = (int)((scheduler.now - startTime) / 1_000_000_000L);
                    int testTime = (int)((scheduler.now - testBench.currentTest.startTime) / 1_000_000_000L);
                    // The timeout uses integer division, e.g. 3,500,000 ticks left at 1,000,000
                    // cycles per second shows 3.
                    testBench.dir.setText("total: " + Application.timerOutput(totalTestTime, true) + "  current: " + Application.timerOutput(testTime, true) + "  timeout: " + (scheduler.TTL - pla.clock.tick) / pla.clock.cycles_per_second);
                }
            };
            // Restores the default machine state and the plain refresh cycle that the plug-in
            // replaced.
            private final Command endTests = new Command() {
                @Override
                public void execute() {
                    settings.updateState(settings.defaultState);
                    scheduler.refreshCycle = refreshCycle;
                }
            };

            @Override
            public void execute(String command) {
                // Interactive tests keep the plain refresh cycle, so no timer text is shown for
                // them.
                if (testBench.currentTest.type != TestBench.TestType.interactive) {
                    scheduler.refreshCycle = pluginRefreshCycle;
                }
                // Splits on runs of whitespace, e.g. "load  x" gives ["load", "x"]; leading
                // whitespace yields an empty first element.
                args = command.split("\\s+");
                scheduler.executeCommand(conf, true);
            }
            @Override
            public void terminate() {
                // The TTL is cancelled first, so no timed-out result is reported after stop
                // reports -1.
                scheduler.cancelTTL();
                scheduler.executeCommand(stop, true);
            }
            @Override
            public boolean isReady() {
                // Reset to 1 so a test that never writes its own exit code is reported with 1;
                // this method always returns true.
                Scheduler.exitCode = 1;
                display.set_default_color_components();
                scheduler.testBenchAction = testBenchAction;
                setDefaultState();
                return true;
            }
            @Override
            public byte[] screenshot() {
                prepareDebugCartScreenShot();
                // The capture is read back from the static VideoDisplay.screenshot field after the
                // machine's debug-cart hook runs.
                display.capture();
                return VideoDisplay.screenshot;
            }
            @Override
            public void endTests() {
                scheduler.executeCommand(endTests, true);
                scheduler.cancelTTL();
                testBench.dir.setText("Tests complete. Total time: " + Application.timerOutput((int)((scheduler.now - startTime) / 1_000_000_000L), true));
            }
        };
    }
    protected void setDefaultState() { }

    public void initDebugger(Command e_breakpoint) {
        pla.cpu.e_breakpoint = e_breakpoint;
    }
    /**
     * INITIALISATION: Override these methods
     *
     * public void fileMenu(JMenu menu)
     *
     * Implement according to particular Machine Structure.
     */

    private Command reset(boolean hard) {
        // The returned command keeps the hard flag it was created with, so the two instances
        // differ only in the reset they request.
        return new Command() {
            @Override
            public void execute() {
                pla.reset(hard);
            }
        };
    }

    /**
     * The item is returned without a label; clicking it passes the command and the restart flag to
     * the scheduler.
     */
    public static JMenuItem menu_item(final Scheduler scheduler, final Command execute, final boolean restart) {
        JMenuItem item = new JMenuItem();
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    scheduler.executeCommand(execute, restart);
                }
            });
        return item;
    }
    public ApplicationInitiator[] applicationMenuItems() {
        return new ApplicationInitiator[0];
    }
    public void screenRefresh() { }
    public String getName() {
        return "";
    }
    public void connectDisplay(VideoDisplay display) {
        this.display = display;
    }

    public void requestConfigChange(int newState) {
        this.newState = newState;
        scheduler.executeCommand(config, true);
    }

    /**
     * The file is read when the command executes, not when it is created.
     */
    public Command autoload_file (final String filename) {
        return new Command() {
            @Override
            public void execute() {
                pla.loadfile(FileLoader.readFileBytes(new File(filename)), true, 0, true);
            }
        };
    }
    public final Command altKey = new Command() {
        @Override
        public void execute() {
            // The built-in shortcuts run only when settings.alt_key() returns false.
            if (!settings.alt_key()) {
                switch (pla.keyboard.alt_command) {
                    case '\n':
                        scheduler.executeCommand(display.toggle_fullscreen, true);
                        break;
                    case 19:
                        scheduler.play_pause();
                        break;
                    case 'R':
                        // Holding CTRL turns the shortcut into a hard reset; without it a soft
                        // reset is used.
                        scheduler.executeCommand(pla.keyboard.CTRL ? hardReset : softReset, true);
                        break;
                    case 'W':
                        // Flips the shared static speed limit.
                        scheduler.limitSpeed(!Scheduler.limit_speed);
                        break;
                    case 155:
                        pasteFromClipboard();
                        break;
                    case 127:
                        copyFromScreen();
                        break;
                }
            }
        }
    };
    public void pasteFromClipboard() {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = c.getContents(null);
        // Stays empty when the clipboard has no text or reading it fails, so nothing is typed.
        String result = "";
        if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                result = (String) t.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException | IOException e) {
                e.printStackTrace();
            }
        }
        int[] input = Keyboard.asciiToPetscii(result);
        // limit length of string that can be typed
        if (input.length > 0 && input.length < 65536) {
            pla.keyboard.autoPetscii(input);
        }
    }
    public void copyFromScreen() { }
    /**
     * Complete Reboot
     */
    public void newSession() {
        pla.reset(true);
    }
    public void saveState() { }
    public void restoreState() { }
    public void restoreState(ZSF zsf) { }
    public PLA device(String arg) {
        return null;
    }
    /**
     * Allow modules to perform extra actions when the
     * Application quits.
     */
    public void closeApplications() { }
    public void updatePaths() { }

    public String remoteCommand(String[] args) {
        // args must have at least one element; any word other than "reset" goes to customCommand,
        // which returns "" here.
        switch (args[0]) {
            case "reset":
                scheduler.executeCommand(hardReset, true);
                return "RESET";
            default:
                return customCommand(args);
        }
    }
    protected String customCommand(String[] args) {
        return "";
    }
    public boolean sync() {
        return pla.sync();
    }

    public void prepareDebugCartScreenShot() { }


}
