/*
 * Holds one reference to the machine's PLA, its memory map.
 */
package common;

public class Motherboard {
    public PLA pla;
}
