package ui;

/**
 * A machine's control panel; the C64 has none.
 */
public class ControlPanel {
}
