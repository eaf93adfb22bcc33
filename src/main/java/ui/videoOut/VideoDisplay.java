/*
 * Shows the video chip's picture in an Output component whose preferred size is the picture size
 * times the scale picked with the x1–x3 buttons under it. The button group is subclassed so that
 * each select call also resizes Output and packs the frame. Full-screen switching is queued onto
 * the Swing event thread.
 */
package ui.videoOut;

import common.Command;
import common.VideoChip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ui.Application;
import ui.MachineSettings;

/**
 * The main window: the video chip's picture, scaled by the screen-size buttons below it.
 */
public class VideoDisplay extends Application {
    /**
     * The last capture, as PNG.
     */
    public static byte[] screenshot;
    public final Output output = new Output();
    public final JPanel mainPanel = new JPanel(new BorderLayout());
    public final JPanel screenControls = new JPanel();
    public final MachineSettings.Grouped_Buttons screen_size_control;
    public final Command toggle_fullscreen = new Command() {
        @Override
        public void execute() {
            SwingUtilities.invokeLater(() -> toggleFullScreen());
        }
    };
    private VideoChip videoChip = new VideoChip();
    private boolean fullScreen;

    public VideoDisplay() {
        screen_size_control = new MachineSettings.Grouped_Buttons(screenControls, new String[]{"x1", "x2", "x3"}, 2, 1, false) {
            @Override
            public void select(int scale) {
                super.select(scale);
                // A 400-pixel-wide picture at x3, for example, asks for 1200 pixels.
                output.screenWidth = videoChip.picture.getWidth() * scale;
                output.screenHeight = videoChip.picture.getHeight() * scale;
                frame.pack();
            }
        };
        screen_size_control.select(2);
        mainPanel.setFocusable(true);
        mainPanel.add(output);
        frame.add(mainPanel);
        frame.add(screenControls, BorderLayout.SOUTH);
        frame.pack();
    }

    public class Output extends JComponent {
        public int screenWidth, screenHeight;

        @Override
        protected void paintComponent(Graphics g) {
            // Drawn stretched to the component's real size, which in full screen can differ from
            // its preferred size.
            g.drawImage(videoChip.picture, 0, 0, getWidth(), getHeight(), null);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(screenWidth, screenHeight);
        }
    }

    public void connectVideoChip(VideoChip videoChip) {
        this.videoChip = videoChip;
        output.repaint();
    }

    /**
     * The picture at width x height, with size button number button (from 0) marked.
     */
    public void setSize(int width, int height, int button) {
        // The 0-based button becomes scale button+1. The overridden select already resizes and
        // packs, and the next lines replace that size with the width and height given.
        screen_size_control.select(button + 1);
        output.screenWidth = width;
        output.screenHeight = height;
        frame.pack();
    }

    /**
     * The picture is drawn as the video chip gives it, with no colour adjustments to reset.
     */
    public void set_default_color_components() {
    }

    public void capture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(videoChip.picture, "png", png);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If writing fails, the stack trace is printed and screenshot gets whatever bytes reached
        // the stream.
        screenshot = png.toByteArray();
    }

    private void toggleFullScreen() {
        fullScreen = !fullScreen;
        screenControls.setVisible(!fullScreen);
        // Passing null leaves full screen; the size buttons stay hidden only while it lasts.
        frame.getGraphicsConfiguration().getDevice().setFullScreenWindow(fullScreen ? frame : null);
    }
}
