package model.commodore64.cartridge;

import model.commodore64.C64PLA;

/**
 * geoRAM: 256K seen 256 bytes at a time in $DE00-$DEFF; $DFFE picks the page within a 16K block
 * and $DFFF the block.
 */
public class GeoRAM extends Cartridge {
    private final int[] ram = new int[256 * 1024];
    private int page, block;

    public GeoRAM(C64PLA memory) {
        super(memory);
    }

    private int offset() {
        // 4 block bits, 6 page bits and 8 offset bits make 18 bits, i.e. 256K; block 2, page 5,
        // $DE10 gives $08510.
        return block << 14 | page << 8 | memory.cpu.AB & 0xff;
    }

    @Override
    public void readIO1() {
        memory.data = ram[offset()];
    }

    @Override
    public void writeIO1() {
        ram[offset()] = memory.data;
    }

    @Override
    public void writeIO2() {
        if (memory.cpu.AB == 0xdffe) {
            // The masks keep the offset inside the 256K.
            page = memory.data & 0x3f;
        } else if (memory.cpu.AB == 0xdfff) {
            block = memory.data & 0x0f;
        }
    }

    @Override
    public void reset() {
        super.reset();
        page = block = 0;
    }

    @Override
    public String getName() {
        return "geoRAM";
    }
}
