package common;

/**
 * Counts the cycles of one clock; cycle runs on every tick and rate scales the ticks per second.
 */
public class MasterClock {
    public long tick;
    public int cycles_per_second;
    public Command cycle = new Command();
    /**
     * The scheduler reads this, running cycles_per_second * rate / 50 ticks each frame.
     */
    double rate = 1;

    public void adjust(double rate) {
        this.rate = rate;
    }
}
