/*
 * Base for cartridge mappers: holds the shared emulator and declares setup, PRG reads and writes,
 * and PPU writes; clock does nothing by default.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public abstract class Mapper {

    PotatoNES nes;

    public Mapper(PotatoNES nes) {
        this.nes = nes;
    }

    public void clock() {
    }

    public abstract void init();

    public abstract int readPrg(int addr);

    public abstract void writePrg(int addr, int data);

    public abstract void writePpu(int addr, int data);

}
