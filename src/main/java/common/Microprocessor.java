package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for microprocessor implementations.
 * The way interrupts are updated depends on the speed type reported by the PLA.
 */
public class Microprocessor extends IntegratedCircuit {
    /**
     * Read only by the speed type 1 IRQ path: when true, IRQ updates wait for the next clock
     * cycle.
     */
    public boolean slow = true;
    public int currentInstructionPC;

    protected ClockCycle halt;
    protected FetchInstruction fetch;
    protected final OPCODE[] opcodes = new OPCODE[256];

    private final ClockCycle pause;

    /**
     * CPU memory bus and port control lines.
     */
    protected final DataBus RDY_true;
    private final DataBus RDY_false;
    public DataBus dataBus;
    /**
     * 65535 is the top of the 16-bit address space.
     */
    public int idle_address = 65535;
    /**
     * 6510 Control (reset) Line Handlers
     */
    protected boolean cpu_halt;
    private boolean debugger_overflow;
    private final ClockCycle restartCycle;
    // These variables are used by the assemble method.
    public int[] args;
    public int validargs = 0;
    public final Map<String, Integer> validopcodes = new HashMap<>();
    /**
     * Computer/Processor Shared Variables
     */
    public final PLA memory;
    protected int readmode;
    // debugPC is the program counter used by the debugger.
    public int debugPC;
    protected String debug_data;
    /**
     * AB is the address bus.
     */
    public int AB;
    /**
     * PC is the program counter.
     */
    public int PC;
    /**
     * -1 means no custom breakpoint is set.
     */
    private int custom_breakpoint = -1;
    private Command custom_breakpoint_cycle;
    protected final Command prepareIRQ;

    protected Microprocessor(PLA memory) {
        this.memory = memory;
        dataBus = RDY_true = getRDYTrue();
        RDY_false = getRDYFalse();

        // Speed type 0 always delays IRQ updates by one cycle, type 1 delays them only when slow,
        // and any other type updates at once.
        switch (memory.speedType()) {
            case 0: prepareIRQ = new Command() {
                @Override
                public void execute() {
                    // Wraps the current cycle so the IRQ update runs after that cycle's work.
                    clockCycle.switchstate(new UpdateIRQ());
                }
            }; break;
            case 1: prepareIRQ = new Command() {
                @Override
                public void execute() {
                    if (slow) {
                        clockCycle.switchstate(new UpdateIRQ());
                    } else {
                        updateirqs();
                    }
                }
            }; break;
            default: prepareIRQ = new Command() {
                @Override
                public void execute() {
                    updateirqs();
                }
            };
        }
        // Must come after prepareIRQ and the buses are set, and before any CpuState is built,
        // since CpuState constructors read restartCycle.
        restartCycle = restart();
        pause = new CpuState();
    }

    protected DataBus getRDYTrue() {
        return new DataBus(true);
    }

    protected DataBus getRDYFalse() {
        return new DataBus(false);
    }

    /**
     * Memory banking and debugging functions
     *
     * readByte() and readWord() are used to read the opcode
     * and any data for that instruction for debugging purposes.
     */
    protected int readByte() {
        // Reads memory only in readmode 0; otherwise it returns 0 and resets debugPC, so the
        // opcode table listing does not touch memory.
        if (readmode == 0) {
            int a = memory.memoryBank.getByte(debugPC);
            debugPC++;
            // Wraps past 65535 and sets the overflow flag, so a ranged disassembly stops after the
            // top of memory.
            if (debugPC > 65535) {
                debugPC &= 65535;
                debugger_overflow = true;
            }
            debug_data += hex(2, a) + " ";
            return a;
        } debugPC = 0;
        return 0;
    }

    protected int readWord() {
        // Little-endian: the low byte comes first, e.g. 0x34 then 0x12 gives 0x1234.
        return readByte() | (readByte() << 8);
    }

    public void find(String f) {
    }

    public void enable() {
    }

    /**
     * Interrupt line; a change of state schedules an update of the interrupts.
     */
    public class Interrupt extends Input {
        protected int newFlag;
        public Command update_IRQ;
        public boolean allowTrigger;

        public Interrupt() {
            update_IRQ = prepareIRQ;
        }

        /**
         * Moves the pending flags into flags; trigger is set only while triggering is allowed and
         * a flag is active.
         */
        public void updateFlags() {
            flags = newFlag;
            trigger = allowTrigger && flags != 0;
        }

        /**
         * setState clears bits and clearState sets them in newFlag, so the pending flags mark
         * lines that are not in their set state.
         */
        @Override
        public void setState(int s) {
            newFlag &= ~s;
            // Schedules an update only when the pending flags differ from the applied ones.
            if (newFlag != flags) update_IRQ.execute();
        }

        @Override
        public void clearState(int s) {
            newFlag |= s;
            if (newFlag != flags) update_IRQ.execute();
        }

        @Override
        public void reset() {
            trigger = false;
            allowTrigger = false;
            flags = 0;
        }
    }


    public class Non_Maskable_Interrupt extends Interrupt {
        /**
         * Edge triggered: the trigger fires when the flag goes from clear to set.
         */
        public Non_Maskable_Interrupt() {
            super();
        }
        public void updateFlags() {
            // Fires only when flags go from 0 to nonzero; trigger stays set until something else
            // clears it.
            if (newFlag != 0) trigger |= flags == 0;
            flags = newFlag;
        }
    }

    /**
     * One-shot wrapper around savedstate: after the wrapped cycle runs, it restores that cycle and
     * applies IRQ changes.
     */
    private class UpdateIRQ extends ClockCycle {
        private UpdateIRQ() {
            super();
        }
        public void execute() {
            clockCycle = savedstate;
            clockCycle.execute();
            updateirqs();
        }
        public void start() {
            clockCycle = savedstate;
            clockCycle.start();
            // The wrapper puts itself back in place so it stays active until execute.
            savedstate = clockCycle;
            clockCycle = this;
        }
        public void stop() {
            clockCycle = savedstate;
            clockCycle.stop();
            savedstate = clockCycle;
            clockCycle = this;
        }
        /**
         * Ignored, so a second IRQ request in the same cycle does not wrap the wrapper.
         */
        public void switchstate(ClockCycle s) {

        }

        @Override
        public boolean isFetchCycle() {
            return savedstate.isFetchCycle();
        }
    }

    protected void updateirqs() {

    }

    /**
     * Dependent on the implemented microprocessor type
     */
    public void reset() {

    }


    public String disassemble() {
        return "";
    }

    public String get_disassemble() {
        debug_data = "";
        String d = hex(4, debugPC) + ": ";
        // Reads the opcode byte and lets the OPCODE read its operands, which gathers the raw bytes
        // into debug_data.
        String temp = opcodes[readByte()].disassemble();
        while(debug_data.length() < 9) debug_data += " ";
        d += debug_data + " " + temp;
        return d;
    }

    public String disassemble(int PC) {
        debugPC = PC;
        StringBuilder d = new StringBuilder();
        for (int l = 0; l < 20; l++) {
            d.append("\n").append(get_disassemble());
        }
        return d.toString();
    }

    public String disassemble(int PC, int end) {
        debugPC = PC;
        // Cleared here so a ranged listing starts fresh, whatever listing wrapped before it.
        debugger_overflow = false;
        StringBuilder d = new StringBuilder();
        // Also stops on overflow, since debugPC wraps to low addresses that are still at most end.
        while(debugPC <= end && !debugger_overflow) {
            d.append("\n").append(get_disassemble());
        }
        return d.toString();
    }

    public void jump(int address) {
        debugPC = PC = address;
        cpu_halt = false;
        fetch();
    }

    public boolean irqTriggered() {
        return false;
    }

    public String assemble(String[] arg, int[] args) {
        this.args = args;
        int pc = args[0];
        StringBuilder f = new StringBuilder();
        for (int l = 2; l < arg.length; l++) {
            f.append(arg[l]);
        }
        find(f.toString());
        if (validargs > 0) {
            // Opcodes whose low 5 bits are 16 are handled as relative branches; the target becomes
            // an 8-bit offset from pc+2.
            if ((args[0] & 31) == 16) {
                // relative branch instruction
                validargs--;
                // E.g. pc 0x1000 with target 0x1005 gives 0x1005-0x1002=3.
                args[1] = (((args[2] << 8) | args[1]) - (pc + 2)) & 0xFF;
            }
            for (int l = 0; l < validargs; l++) {
                memory.updateRAM((pc + l) & 65535, args[l]);
            }
            // Returns the prompt for the next address after the bytes just written.
            return "a " + hex(4, (pc + validargs) & 65535) + " ";
        }
        return "";
    }

    public String list() {
        StringBuilder t = new StringBuilder();
        for (int l = 0; l < 256; l++) {
            t.append("\n").append(hex(2, l)).append(":").append(opcodes[l].disassemble());
        }
        return t.toString();
    }

    private boolean oneshot_idle = true;

    protected void breakpoint() {
        // Idle-address breakpoints run the custom command, and any other address goes to the
        // debugger command.
        if(AB == custom_breakpoint) {
            if (oneshot_idle) {
                custom_breakpoint = -1;
                memory.breakpoint[AB] = false;
            }
            custom_breakpoint_cycle.execute();
        } else {
            e_breakpoint.execute();
        }
    }

    public String list(int type) {
        return list();
    }

    public Command e_breakpoint = new Command();

    /**
     * Allow alternative Emulator Commands
     *
     * @param e:  Command to execute.
     * @param oneshot:  Remove the breakpoint the first time idle is reached.
     */
    public void execute_at_idle(Command e, boolean oneshot) {
        // Sets the breakpoint at the idle address and records that address in one step.
        memory.breakpoint[custom_breakpoint = memory.idleAddress()] = true;
        custom_breakpoint_cycle = e;
        oneshot_idle = oneshot;
    }
    public void execute_at_idle(Command e) {
        execute_at_idle(e, true);
    }

    public void disableExecuteAtIdle() {
        if (custom_breakpoint >= 0) {
            memory.breakpoint[custom_breakpoint] = false;
            custom_breakpoint = -1;
        }
    }

    public void updateCustomBreakPoint(int custom_breakpoint) {
        // Moves only an existing custom breakpoint; with none set, the call does nothing.
        if (this.custom_breakpoint >= 0) {
            memory.breakpoint[this.custom_breakpoint] = false;
            memory.breakpoint[this.custom_breakpoint = custom_breakpoint] = true;
        }
    }

    /**
     * All microprocessors have a data bus with at least two states,
     * one while RDY is high and one while RDY is low.
     */
    public class DataBus {
        public final boolean RDY;

        public DataBus(boolean RDY) {
            this.RDY = RDY;
        }

        public void read() {}
    }

    /**
     * Fetch:  The microprocessor is fetching a new opcode from the bus.
     */
    protected class FetchInstruction extends CpuState {
        protected FetchInstruction() {
            super(true);
        }

        public void execute() {
        }
        public boolean i() {
            return false;
        }
    }
    protected void fetch() {

    }

    protected ClockCycle restart() {
        return new ClockCycle();
    }

    public class CpuStopped extends ClockCycle {
        public CpuStopped() {
            super();
        }

        public void start() {
            dataBus = RDY_true;
            clockCycle = halt.restart;
        }
    }

    protected class CpuState extends ClockCycle {
        public CpuState() {
            super();
            restart = restartCycle;
        }
        CpuState(boolean fetchcycle) {
            super(fetchcycle);
            restart = restartCycle;
        }

        public void execute() {
            // The default execute puts the CPU into the pause state.
            clockCycle = pause;
        }
        public void stop() {
            dataBus = RDY_false;
        }
        public void start() {
            dataBus = RDY_true;
        }
    }

    protected class Instruction extends CpuState {
        /**
         * Each individual OPCODE can be disassembled for debugging.
         */
        public final String mnemonic;
        /**
         * @param mnemonic : disassembly of the instruction.
         */
        public Instruction(final String mnemonic) {
            super();
            this.mnemonic = mnemonic;
        }
    }

    /**
     * One OPCODE instance per opcode byte, so an instruction is selected
     * directly by its opcode without decoding it at runtime.
     */
    protected class OPCODE extends CpuState {
        /**
         * Mnemonic used for disassembly.
         */
        public String mnemonic;

        /**
         * byte code representing the command.
         */
        public final int value;
        /**
         * object pointer to the instruction method.
         */
        public final CpuState instruction;

        /**
         * @param value the lower 8-bits of the instruction to be executed.
         * @param instruction the instruction to be executed.
         */
        public OPCODE(final int value, final Instruction instruction) {
            super();
            this.value = value;
            this.instruction = instruction;
            this.mnemonic = instruction.mnemonic;
        }

        public OPCODE(final int value, final CpuState instruction) {
            super();
            this.value = value;
            this.instruction = instruction;
            this.mnemonic = "n/a";
        }

        public int get_number_of_cycles() {
            return 0;
        }

        public void execute() {
            fetch();
        }

        public String operand() {
            return "";
        }

        public String disassemble() {
            return mnemonic + " " + operand();
        }

    }

    @Override
    public String get_name() {
        return "Not Available";
    }

    protected String show_opcodes(final OPCODE[] opcodes, final int cell_size) {
        // readmode 1 stops operand() from reading memory while the table is built; it is set back
        // to 0 at the end.
        readmode = 1;
        final int divider_size = (cell_size + 1) * 16 + 4;
        final StringBuilder divider = new StringBuilder(divider_size);
        for (int i = 0; i < divider_size - 1; i ++) divider.append('-');
        divider.append('\n');
        final StringBuilder output = new StringBuilder(divider_size * 50 + 1);
        output.append("\n  |");
        for (int i = 0; i < 16; i++) {
            output.append(pad(cell_size, pad(cell_size>>1, "") + hex(1, i)).toUpperCase()).append('|');
        }
        for (int opcode = 0, o; opcode < opcodes.length; opcode++) {
             // Writes one row of 16 cells, names then operand text, when the last opcode of that
             // row is reached.
             if ((opcode & 15) == 15) {
                 output.append('\n').append(divider).append(hex(1, (opcode >> 4) & 15).toUpperCase()).append(" |");
                 o = opcode & 240;
                 while (o <= opcode) {
                     output.append(centred(cell_size, opcodes[o].mnemonic)).append('|');
                     o++;
                 }
                 output.append("\n  |");
                 o = opcode & 240;
                 while (o <= opcode) {
                     output.append(centred(cell_size, opcodes[o].operand())).append('|');
                     o++;
                 }
             }
        }
        output.append('\n').append(divider);
        readmode = 0;
        return output.toString();
    }

}
