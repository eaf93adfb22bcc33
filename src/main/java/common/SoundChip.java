package common;

/**
 * Stand-in for the SID: silent; it keeps the last value written to each DAC channel.
 */
public class SoundChip {
    /**
     * One value per DAC channel, at indexes 0 to 3.
     */
    public final int[] dac = new int[4];
}
