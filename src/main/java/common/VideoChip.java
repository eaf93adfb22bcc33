package common;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the VIC-II: it draws nothing, so its picture stays blank at the C64 screen's size.
 */
public class VideoChip {
    /**
     * 384 by 272 pixels in 24-bit RGB; it stays black because nothing draws into it.
     */
    public final BufferedImage picture = new BufferedImage(384, 272, BufferedImage.TYPE_INT_RGB);
}
