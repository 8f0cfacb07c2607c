/*
 * Emulates a 512-entry color table reached through eight byte-wide register ports. The address and
 * data ports each take a low byte and a high bit. Writing the data high bit stores the 9-bit
 * entry, converts it to packed 24-bit RGB in rgb_direct_palette and advances the address. Reads
 * use the same auto-incrementing address, so the low byte must be read before the high byte.
 */
package potato.gpu;

import java.io.Serializable;

public final class ColorPalette implements Serializable {

    /**
     * Raw 9-bit entries as written, indexed by colorTableAddr.
     */
    private int[] palette = new int[512];
    public int[] rgb_direct_palette = new int[512];

    protected int controlRegister;
    protected int colorTableAddr;
    protected int colorTableData;

    public ColorPalette(){
        reset();
    }

    private void reset(){
        for (int i = 0; i < 512; i++) {
            this.palette[i] = 0;
            this.rgb_direct_palette[i] = 0;
        }

        controlRegister = 0;
        colorTableAddr = 0;
        colorTableData = 0;
    }

    private int getColorCount(){
        // Bits 2 and 1 give four cases, all listed, so the final return of 0 is not reached.
        switch (controlRegister & 6){
            case 0: return 256;
            case 2: return 320;
            case 4: return 512;
            case 6: return 512;
        }
        return 0;
    }

    public final int[] getRgbDirectPalette() {return rgb_direct_palette;}

    // Copies the first palette entry to the first entry of each group of 16.
    public final void mirrorBackdrop(){
        // Writes indices 16, 32, up to 240.
        for (int i = 1; i < 16; i++) {
            rgb_direct_palette[i << 4] = rgb_direct_palette[0];
        }
    }

    public final void writeRegister(final int register, final int value){
        final int reg = register & 7;
        final int data = value & 0xFF;

        switch (reg){
            //Control Register
            case 0:
                controlRegister = data & 0x87;//allow only D7, D2, D1, D0
                break;

            case 1:
                break;

            //Color Table Address (LSB)
            case 2:
                // Keeps bit 8, so the low and high parts can be written in either order.
                colorTableAddr &= 0x100;
                colorTableAddr |= data;
                break;

            //Color Table Address (MSB)
            case 3:
                colorTableAddr &= 0x00FF;
                colorTableAddr |= (data & 1) << 8;
                break;

            //Color Table Data Register (LSB)
            case 4:
                colorTableData &= 0x100;
                colorTableData |= data;
                break;

            //Color Table Data Register (MSB)
            case 5:
                colorTableData &= 0x00FF;
                colorTableData |= (data & 1) << 8;

                palette[colorTableAddr] = colorTableData;
                // Bits 8-6 are green, 5-3 red and 2-0 blue, each moved to the top of its byte;
                // data 0x1FF gives 0xE0 for all three.
                int g = ((colorTableData & 0x1C0) >> 1) & 0xFF;
                int r = ((colorTableData & 0x038) << 2) & 0xFF;
                int b = ((colorTableData & 0x007) << 5) & 0xFF;

                rgb_direct_palette[colorTableAddr & 0x1FF] = (r << 16) | (g << 8) | b;

                // Wraps 511 back to 0.
                colorTableAddr = (colorTableAddr + 1) & 0x1FF;
                break;
        }
    }

    public final int readRegister(final int register){
        final int reg = register & 7;

        switch (reg){
            //Color Table Data Register (LSB)
            case 4:
                return palette[colorTableAddr] & 0xFF;

            //Color Table Data Register (MSB)
            case 5:
                // Only bit 8 is stored above the low byte, so bits 7-1 read as 1.
                int value = (palette[colorTableAddr] >> 8) | 0xFE;
                colorTableAddr = (colorTableAddr + 1) & 0x1FF;
                return value;
        }

        return 0;
    }
}
