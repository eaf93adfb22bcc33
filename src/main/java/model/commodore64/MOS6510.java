package model.commodore64;

import common.Microprocessor;
import common.PLA;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the 6510: it executes no instructions. It holds the NMI line and the opcode table
 * (mnemonic and operand form of all 256 opcodes) for the debugger's disassembler and assembler.
 */
public class MOS6510 extends Microprocessor {
    private static final String MNEMONICS =
            "BRKORAKILSLONOPORAASLSLOPHPORAASLANCNOPORAASLSLO" + "BPLORAKILSLONOPORAASLSLOCLCORANOPSLONOPORAASLSLO"
            + "JSRANDKILRLABITANDROLRLAPLPANDROLANCBITANDROLRLA" + "BMIANDKILRLANOPANDROLRLASECANDNOPRLANOPANDROLRLA"
            + "RTIEORKILSRENOPEORLSRSREPHAEORLSRALRJMPEORLSRSRE" + "BVCEORKILSRENOPEORLSRSRECLIEORNOPSRENOPEORLSRSRE"
            + "RTSADCKILRRANOPADCRORRRAPLAADCRORARRJMPADCRORRRA" + "BVSADCKILRRANOPADCRORRRASEIADCNOPRRANOPADCRORRRA"
            + "NOPSTANOPSAXSTYSTASTXSAXDEYNOPTXAXAASTYSTASTXSAX" + "BCCSTAKILAHXSTYSTASTXSAXTYASTATXSTASSHYSTASHXAHX"
            + "LDYLDALDXLAXLDYLDALDXLAXTAYLDATAXLAXLDYLDALDXLAX" + "BCSLDAKILLAXLDYLDALDXLAXCLVLDATSXLASLDYLDALDXLAX"
            + "CPYCMPNOPDCPCPYCMPDECDCPINYCMPDEXAXSCPYCMPDECDCP" + "BNECMPKILDCPNOPCMPDECDCPCLDCMPNOPDCPNOPCMPDECDCP"
            + "CPXSBCNOPISCCPXSBCINCISCINXSBCNOPSBCCPXSBCINCISC" + "BEQSBCKILISCNOPSBCINCISCSEDSBCNOPISCNOPSBCINCISC";
    /**
     * One character per opcode for its operand form, as in MODES.
     */
    private static final String OPERANDS =
            " X Xzzzz # #aaaa" + "rY Yxxxx c cbbbb" + "aX Xzzzz # #aaaa" + "rY Yxxxx c cbbbb"
            + " X Xzzzz # #aaaa" + "rY Yxxxx c cbbbb" + " X Xzzzz # #iaaa" + "rY Yxxxx c cbbbb"
            + "#X#Xzzzz # #aaaa" + "rY Yxxyy c cbbcc" + "#X#Xzzzz # #aaaa" + "rY Yxxyy c cbbcc"
            + "#X#Xzzzz # #aaaa" + "rY Yxxxx c cbbbb" + "#X#Xzzzz # #aaaa" + "rY Yxxxx c cbbbb";
    private static final String MODES = " #zxyXYabcir";
    private static final String[] FORMS = {"", "#$nn", "$nn", "$nn,X", "$nn,Y", "($nn,X)", "($nn),Y", "$nnnn", "$nnnn,X", "$nnnn,Y", "($nnnn)", "$nnnn"};
    private static final Pattern NUMBER = Pattern.compile("\\$([0-9A-F]{1,4})");

    public final Non_Maskable_Interrupt NMI = new Non_Maskable_Interrupt();

    public MOS6510(PLA memory) {
        super(memory);
        for (int op = 0; op < 256; op++) {
            // Three characters per opcode: opcode $A9 takes characters 507-509, "LDA".
            String mnemonic = MNEMONICS.substring(op * 3, op * 3 + 3);
            // The opcode's OPERANDS character selects a FORMS entry by its position in MODES: '#'
            // is index 1, "#$nn".
            String form = FORMS[MODES.indexOf(OPERANDS.charAt(op))];
            // 'r' marks the branches, whose operand is shown as a target address.
            opcodes[op] = new Opcode(op, mnemonic, form, OPERANDS.charAt(op) == 'r');
            // Where several opcodes share a key, the lowest keeps it; "LDA#$nn" gives $A9.
            validopcodes.putIfAbsent(mnemonic + form, op);
        }
        // Plain NOP is pinned to $EA over the lower opcodes that share that key.
        validopcodes.put("NOP", 0xea);
    }

    private class Opcode extends OPCODE {
        private final String form;
        private final boolean relative;

        Opcode(int value, String mnemonic, String form, boolean relative) {
            super(value, new Instruction(mnemonic));
            this.form = form;
            this.relative = relative;
        }

        /**
         * The operand as written, read from memory at debugPC; a branch shows its target.
         */
        @Override
        public String operand() {
            if (relative) {
                // The offset is signed, so $FE gives debugPC - 2, and the sum is masked to 16
                // bits.
                return form.replace("nnnn", hex(4, (byte) readByte() + debugPC));
            } else if (form.contains("nnnn")) {
                return form.replace("nnnn", hex(4, readWord()));
            }
            return form.contains("nn") ? form.replace("nn", hex(2, readByte())) : form;
        }
    }

    /**
     * Looks up the instruction written in f (mnemonic and operand, no spaces) for assemble: the
     * opcode goes to args[0], the operand to args[1] and args[2], and their count to validargs.
     */
    @Override
    public void find(String f) {
        // validargs stays 0 when no form matches.
        validargs = 0;
        Matcher number = NUMBER.matcher(f.toUpperCase());
        // Only the first $ number is used; without one the text is looked up as it stands, as with
        // "NOP".
        String digits = number.find() ? number.group(1) : "";
        // Two digits take the zero page form where there is one, four the absolute form.
        for (String size : digits.length() > 2 ? new String[]{"nnnn"} : new String[]{"nn", "nnnn"}) {
            // replaceFirst turns the number into "$nn" or "$nnnn" to form the key.
            Integer opcode = validopcodes.get(number.replaceFirst("\\$" + size));
            if (opcode != null) {
                int value = digits.isEmpty() ? 0 : Integer.parseInt(digits, 16);
                args[0] = opcode;
                args[1] = value & 255;
                args[2] = value >> 8;
                // This is 1 for no operand, 2 for a byte and 3 for a word; for a branch, args[1]
                // and args[2] hold the target as written.
                validargs = 1 + (digits.isEmpty() ? 0 : size.length() / 2);
                return;
            }
        }
    }

    /**
     * The opcode table as a grid of cells cell_size wide.
     */
    @Override
    public String list(int cell_size) {
        return show_opcodes(opcodes, cell_size);
    }

    @Override
    protected void updateirqs() {
        // Only the NMI line is tracked here.
        NMI.updateFlags();
    }

    @Override
    public void reset() {
        NMI.reset();
    }

    @Override
    public String get_name() {
        return "6510";
    }
}
