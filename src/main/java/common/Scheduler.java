package common;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The emulation thread: it runs the queued Commands between clock cycles, advances the clocks a
 * frame (1/50 s of emulated time) at a time, and holds each frame to real time while limit_speed
 * is on.
 */
public class Scheduler extends Thread {
    /**
     * 20,000,000 ns is 20 ms, one frame of 1/50 s.
     */
    private static final long FRAME = 20_000_000L;
    public static boolean limit_speed = true;
    public static int exitCode;
    /**
     * Real time in nanoseconds at the last frame.
     */
    public long now = System.nanoTime();
    /**
     * The main clock's tick at which the time-to-live ends.
     */
    public volatile long TTL = Long.MAX_VALUE;
    public Command refreshCycle = new Command();
    public Command testBenchAction = new Command();
    public SoundChip soundChip;
    private Command actionOnTTL;
    private final LinkedBlockingQueue<Command> commands = new LinkedBlockingQueue<>();
    private MasterClock main = new MasterClock(), peripheral = new MasterClock();
    private volatile boolean paused;

    public Scheduler() {
        super("Scheduler");
        setDaemon(true);
    }

    public void executeCommand(Command command, boolean restart) {
        commands.add(command);
    }

    public void initialise_clocks(MasterClock main, MasterClock peripheral) {
        this.main = main;
        this.peripheral = peripheral;
    }

    public void set_sound_chip(SoundChip soundChip) {
        this.soundChip = soundChip;
    }

    public void set_TTL(int ticks, Command action) {
        actionOnTTL = action;
        // The TTL counts from the main clock's current tick.
        TTL = main.tick + ticks;
    }

    public void cancelTTL() {
        TTL = Long.MAX_VALUE;
    }

    public void play_pause() {
        paused = !paused;
    }

    public void limitSpeed(boolean limit) {
        limit_speed = limit;
    }

    @Override
    public void run() {
        long realTime = System.nanoTime();
        try {
            while (true) {
                runCommands();
                // Cycles per frame: 985248 * 1 / 50 gives 19704, and the fraction is dropped.
                for (long i = (long) (main.cycles_per_second * main.rate / 50); i > 0; i--) {
                    main.tick++;
                    main.cycle.execute();
                    if (main.tick >= TTL) {
                        // This is cleared before the action runs, so the action can set a new TTL
                        // without it being overwritten.
                        TTL = Long.MAX_VALUE;
                        actionOnTTL.execute();
                    }
                    // Commands queued mid-frame run after the current cycle rather than at the end
                    // of the frame.
                    if (!commands.isEmpty()) {
                        runCommands();
                    }
                }
                // The peripheral clock advances by a whole frame in one step, not cycle by cycle.
                peripheral.tick += peripheral.cycles_per_second / 50;
                now = System.nanoTime();
                refreshCycle.execute();
                // realTime moves on by exact frames, so a late frame is made up by a shorter wait
                // in the next one.
                realTime += FRAME;
                long wait = realTime - System.nanoTime();
                // Behind by more than five frames, or not limited: real time is taken afresh.
                if (!limit_speed || wait < -5 * FRAME) {
                    realTime = System.nanoTime();
                } else if (wait > 0) {
                    // The wait is split into milliseconds and the remaining 0-999,999 nanoseconds,
                    // as sleep takes them.
                    sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (InterruptedException e) {
            // the emulation ends
        }
    }

    /**
     * Runs the queued commands; while paused it waits for the next one instead of returning.
     */
    private void runCommands() throws InterruptedException {
        // While paused, take blocks until a command arrives, so only a queued play_pause lets the
        // loop end.
        for (Command c = commands.poll(); c != null || paused; c = paused ? commands.take() : commands.poll()) {
            if (c != null) {
                c.execute();
            }
        }
    }
}
