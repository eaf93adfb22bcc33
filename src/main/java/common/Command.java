package common;

/**
 * A unit of work queued on the scheduler; the base does nothing.
 */
public class Command {
    /**
     * Each command overrides this; a plain Command runs as nothing.
     */
    public void execute() { }
}
