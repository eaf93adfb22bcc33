/*
 * Common base for the program's windows. Every close request goes to exit(), which by default
 * calls shutDown() to dispose the frame, so a subclass can override either step to add its own
 * work. It also has static helpers for the code folder, classpath icons, file writing and time
 * formatting.
 */
package ui;

import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window of the program: closing it runs exit().
 */
public class Application {
    /**
     * The folder that holds the program's classes or jar.
     */
    public static final String jarDir = jarDir();
    public final JFrame frame = new JFrame();
    /**
     * Shows the frame when a control it is added to fires.
     */
    public final ActionListener enableAtClick = e -> enable();

    public Application() {
        // Without this the frame could close on its own, skipping exit().
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
    }

    private static String jarDir() {
        try {
            // The parent of the code source is the folder holding the jar, or the one above the
            // classes folder.
            return new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (Exception e) {
            // Any failure, such as a location that is not a file URI, falls back to the working
            // directory.
            return System.getProperty("user.dir");
        }
    }

    public static ImageIcon getAppIcon(String resource) {
        return new ImageIcon(Application.class.getClassLoader().getResource(resource));
    }

    public JPanel getBox() {
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
        return box;
    }

    public JPanel getBox(String title) {
        JPanel box = getBox();
        box.setBorder(BorderFactory.createTitledBorder(title));
        return box;
    }

    public static void writeFile(File file, byte[] data) {
        try {
            // Errors are printed rather than thrown, so callers do not learn of failures.
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds as mm:ss, or as hh:mm:ss with hours set.
     */
    public static String timerOutput(int seconds, boolean hours) {
        // Minutes are taken modulo 60, so without hours 3725 seconds show as "02:05"; with hours
        // they show as "01:02:05".
        String time = String.format("%02d:%02d", seconds / 60 % 60, seconds % 60);
        return hours ? String.format("%02d:", seconds / 3600) + time : time;
    }

    public int get_font_size() {
        return 14;
    }

    public void enable() {
        frame.setVisible(true);
    }

    public void exit() {
        shutDown();
    }

    public void shutDown() {
        frame.dispose();
    }
}
