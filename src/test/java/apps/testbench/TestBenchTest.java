/*
 * Drives the Test Bench through its own window, on a repository built once for the class, with the
 * testbench.emulator property naming the program it runs. The setup writes test programs and makes
 * screenshot references by running that program. It also writes a test list with lines that must
 * be skipped, and saves the repository in default.cfg so the Test Bench opens it at start. tests
 * and find read the window's tree and components. After Play is clicked, each test waits for Play
 * to be enabled again as the sign that the run has ended.
 */
package apps.testbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ui.Application;

/**
 * TestBench started as its main starts it, on a saved repository, running the x64sc stand-in.
 */
public class TestBenchTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void repository() throws Exception {
        // Set before any Test Bench is built; tests that change it put this value back right after
        // start.
        System.setProperty("testbench.emulator", "stubs/x64sc");
        File repository = folder.getRoot();
        write(repository, "testbench.sh", new byte[0]);
        write(repository, "tests/pass.prg", new byte[]{1, 8, (byte) 0xa9, 0, (byte) 0x8d, (byte) 0xff, (byte) 0xd7});
        write(repository, "tests/fail.prg", new byte[]{1, 8, (byte) 0xa9, (byte) 0xff, (byte) 0x8d, (byte) 0xff, (byte) 0xd7});
        write(repository, "tests/slow.prg", new byte[]{1, 8, (byte) 0xea});
        write(repository, "tests/same.prg", new byte[]{1, 8, 1, 2, 3});
        write(repository, "tests/other.prg", new byte[]{1, 8, 4, 5, 6});
        write(repository, "tests/inter.prg", new byte[]{1, 8});
        new File(repository, "tests/references").mkdir();
        for (String reference : new String[]{"same", "other"}) {
            // Both references are shot from same.prg, so same.prg matches its reference and
            // other.prg, with different bytes, does not.
            new ProcessBuilder("stubs/x64sc", "-exitscreenshot", repository + "/tests/references/" + reference + ".prg.png", repository + "/tests/same.prg").start().waitFor();
        }
        // Besides the comment line, short.prg has only three fields and odd.prg has an unknown
        // kind. The start test expects both to be left out, which leaves 7 of the 9 tests.
        // gone.prg is listed but never written.
        write(repository, "c64-testlist.in", ("# comment\ntests/,pass.prg,exitcode,1000,reu512k\ntests/,fail.prg,exitcode,1000\ntests/,slow.prg,exitcode,1000\n"
                + "tests/,same.prg,screenshot,1000\ntests/,other.prg,screenshot,1000\ntests/,gone.prg,exitcode,1000\ntests/,inter.prg,interactive,0\n"
                + "tests/,short.prg,exitcode\ntests/,odd.prg,unknown,1000\n").getBytes());
        File config = new File(Application.jarDir, "Testbench/default.cfg");
        config.getParentFile().mkdirs();
        // The first line is the version header and the second is the repository path.
        Files.write(config.toPath(), ("TestBench Config Version 2.0\n" + repository + "\n").getBytes());
    }

    private static void write(File folder, String name, byte[] data) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static TestBench start() throws Exception {
        // A one-element array carries the instance out of the lambda, which runs on the event
        // thread; invokeAndWait returns only after it is built and enabled.
        TestBench[] testBench = new TestBench[1];
        SwingUtilities.invokeAndWait(() -> {
            testBench[0] = new TestBench();
            testBench[0].enable();
        });
        return testBench[0];
    }

    /**
     * Each test's name and status, in the tree's order.
     */
    static List<String> tests(TestBench testBench) throws Exception {
        JTree tree = (JTree) find(testBench.frame.getContentPane(), c -> c instanceof JTree);
        List<String> tests = new ArrayList<>();
        for (Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); nodes.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            // Only leaves hold tests, and the depth-first walk visits them in the tree's order.
            if (!node.isLeaf()) {
                continue;
            }
            // The test sits in a private field of the node's class, read by reflection; its status
            // is null until it has run.
            Field program = node.getClass().getDeclaredField("test_program");
            program.setAccessible(true);
            TestBench.TestProgram test = (TestBench.TestProgram) program.get(node);
            tests.add(test.path.getFileName() + " " + test.status);
        }
        return tests;
    }

    private static java.awt.Component find(java.awt.Container container, Predicate<java.awt.Component> wanted) {
        for (java.awt.Component component : container.getComponents()) {
            if (wanted.test(component)) {
                return component;
            } else if (component instanceof java.awt.Container && find((java.awt.Container) component, wanted) != null) {
                return find((java.awt.Container) component, wanted);
            }
        }
        return null;
    }

    @Test
    public void savedRepositoryListsItsTests() throws Exception {
        TestBench testBench = start();
        assertEquals("7 files found.", testBench.dir.getText());
        assertEquals("[pass.prg null, fail.prg null, slow.prg null, same.prg null, other.prg null, gone.prg null, inter.prg null]", tests(testBench).toString());
        // Save writes the repository back as the start read it
        File config = new File(Application.jarDir, "Testbench/default.cfg");
        // Deleted first, so the file read afterwards can only come from Save.
        Files.delete(config.toPath());
        JButton save = (JButton) find(testBench.frame.getContentPane(), c -> c instanceof JButton && "Save".equals(((JButton) c).getText()));
        SwingUtilities.invokeAndWait(() -> {
            // Enabled by hand, because the check is of what Save writes, not of when it is
            // offered.
            save.setEnabled(true);
            save.doClick();
        });
        // Save writes a longer header than the one the setup wrote, then the same repository path.
        assertEquals("TestBench Config Version 2.0 ***THIS IS AN AUTOMATICALLY GENERATED FILE. IT SHOULD NOT BE EDITED***\n" + folder.getRoot() + "\n", new String(Files.readAllBytes(config.toPath())));
        testBench.frame.dispose();
    }

    @Test
    public void playRunsEachTestAndShowsItsStatus() throws Exception {
        TestBench testBench = start();
        JMenuItem play = testBench.frame.getJMenuBar().getMenu(0).getItem(0);
        SwingUtilities.invokeAndWait(play::doClick);
        // Up to 600 waits of 100 ms, or 60 s, for the whole list to run.
        for (int wait = 0; wait < 600 && !play.isEnabled(); wait++) {
            Thread.sleep(100);
        }
        // inter.prg stays null because Play leaves interactive tests unrun; slow.prg runs out its
        // limit, and gone.prg has no file.
        assertEquals("[pass.prg passed, fail.prg failed, slow.prg timeOut, same.prg passed, other.prg failed, gone.prg fileNotFound, inter.prg null]", tests(testBench).toString());
        testBench.frame.dispose();
    }

    @Test
    public void interactiveTestPlaysOffTheEventThread() throws Exception {
        File emulator = folder.newFile("slow-x64sc");
        // The script sleeps 2 s before handing its arguments to stubs/x64sc, so the run is still
        // going when Play is checked.
        Files.write(emulator.toPath(), ("#!/bin/sh\nsleep 2\nexec " + new File("stubs/x64sc").getAbsolutePath() + " \"$@\"\n").getBytes());
        emulator.setExecutable(true);
        System.setProperty("testbench.emulator", emulator.toString());
        TestBench testBench = start();
        System.setProperty("testbench.emulator", "stubs/x64sc");
        JTree tree = (JTree) find(testBench.frame.getContentPane(), c -> c instanceof JTree);
        JMenuItem play = testBench.frame.getJMenuBar().getMenu(0).getItem(0);
        SwingUtilities.invokeAndWait(() -> {
            // Row 6 is the seventh row, inter.prg, and the event's click count of 2 makes it a
            // double click.
            Rectangle inter = tree.getRowBounds(6);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, inter.x + 1, inter.y + 1, 2, false, MouseEvent.BUTTON1));
        });
        // the window answers while the emulator still runs, with Play held off
        assertFalse(play.isEnabled());
        // Up to 10 s for the interactive run to finish.
        for (int wait = 0; wait < 100 && !play.isEnabled(); wait++) {
            Thread.sleep(100);
        }
        assertEquals("inter.prg passed", tests(testBench).get(6));
        testBench.frame.dispose();
    }

    @Test
    public void machineListShowsAndRunsTheChosenMachine() throws Exception {
        File second = folder.newFolder("second");
        write(second, "testbench.sh", new byte[0]);
        // Two c64 tests whose files are never written, and one vic20 test whose file exists.
        write(second, "c64-testlist.in", "tests/,c1.prg,exitcode,1000\ntests/,c2.prg,exitcode,1000\n".getBytes());
        write(second, "vic20-testlist.in", "tests/,v1.prg,exitcode,1000\n".getBytes());
        write(second, "tests/v1.prg", new byte[]{1, 16, (byte) 0xa9, 0, (byte) 0x8d, (byte) 0xff, (byte) 0xd7});
        // an emulator that keeps its options, then runs the stand-in
        File emulator = new File(second, "x64sc");
        // The script writes its arguments to the options file before running stubs/x64sc with
        // them.
        write(second, "x64sc", ("#!/bin/sh\necho \"$@\" > " + second + "/options\nexec " + new File("stubs/x64sc").getAbsolutePath() + " \"$@\"\n").getBytes());
        emulator.setExecutable(true);
        System.setProperty("testbench.emulator", emulator.toString());
        TestBench testBench = start();
        System.setProperty("testbench.emulator", "stubs/x64sc");
        // the saved repository is there first; then the second one is chosen, with c64 and then vic20 as machineName
        JButton choose = (JButton) find(testBench.frame.getContentPane(), c -> c instanceof JButton && "testbench directory".equals(((JButton) c).getText()));
        JComboBox<?> machines = (JComboBox<?>) find(testBench.frame.getContentPane(), c -> c instanceof JComboBox);
        for (String machineName : new String[]{"c64", "vic20"}) {
            testBench.machineName = machineName;
            // invokeLater, because invokeAndWait would hold this thread until the modal chooser
            // closed, and the loop below has to find and drive that chooser.
            SwingUtilities.invokeLater(choose::doClick);
            JFileChooser chooser = null;
            // Polls every 100 ms, up to 10 s, for a showing dialog that holds a JFileChooser.
            for (int wait = 0; wait < 100 && chooser == null; wait++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        chooser = (JFileChooser) find(((JDialog) window).getContentPane(), c -> c instanceof JFileChooser);
                    }
                }
            }
            JFileChooser repositories = chooser;
            SwingUtilities.invokeAndWait(() -> {
                repositories.setSelectedFile(second);
                repositories.approveSelection();
            });
            // the list is filled once the dialog has closed, after this call returns
            SwingUtilities.invokeAndWait(() -> assertEquals(machineName, machines.getSelectedItem()));
        }
        SwingUtilities.invokeAndWait(() -> machines.setSelectedItem("vic20"));
        // Choosing vic20 shows only that machine's list.
        assertEquals("[v1.prg null]", tests(testBench).toString());
        JMenuItem play = testBench.frame.getJMenuBar().getMenu(0).getItem(0);
        SwingUtilities.invokeAndWait(play::doClick);
        for (int wait = 0; wait < 300 && !play.isEnabled(); wait++) {
            Thread.sleep(100);
        }
        assertEquals("[v1.prg passed]", tests(testBench).toString());
        // The recorded arguments show the options that were passed for the vic20 run.
        assertTrue(new String(Files.readAllBytes(new File(second, "options").toPath())).startsWith("-default -VICfilter 0 -VICextpal -VICpalette mike-pal.vpl"));
        JCheckBox sort = (JCheckBox) find(testBench.frame.getContentPane(), c -> c instanceof JCheckBox);
        // Toggling the checkbox must leave a one-test list as it was.
        SwingUtilities.invokeAndWait(sort::doClick);
        assertEquals("[v1.prg passed]", tests(testBench).toString());
        SwingUtilities.invokeAndWait(() -> machines.setSelectedItem("c64"));
        // Back on c64, both of its tests are listed and unrun.
        assertEquals("[c1.prg null, c2.prg null]", tests(testBench).toString());
        testBench.frame.dispose();
    }
}
