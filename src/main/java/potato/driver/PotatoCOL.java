/*
 * Emulates a machine built from a Z80 CPU, a Gpu video chip and an SN76489 sound chip, and serves
 * as the CPU's PortAccess. hardReset builds the bus, CPU and chips. loadRom then fills the 32K
 * cartridge image and calls setupMemory, which needs both of those to map the BIOS, unmapped, RAM
 * and cartridge zones. renderScanline runs the CPU for each line and draws the screen on the last
 * one. Ports are routed by address & 0xE0, and each controller is an active-low bit word that the
 * control methods change and readJoystick reports.
 */
package potato.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import potato.cpu.z80.PortAccess;
import potato.cpu.z80.Z80Cpu;
import potato.gpu.Gpu;
import potato.soundchip.SN76489;

public class PotatoCOL extends PotatoDriver implements PortAccess
{
    /*
        --- CPU ---
    */
    private Z80Cpu z80                  = null;


    /*
        --- PORTS ---
    */
    private Gpu tms9928a                = null;
    private SN76489 sn76489             = null;


    /*
        --- MEMORY ---
    */
    private MemoryBus memSpace          = null;

/*
        --- BUS ---
*/
	private MemoryZone bios;
	private MemoryZone nop;
	private MemoryZone ram;
	private MemoryZone rom;


/*
        --- MEMORY CONTENTS ---
    */
    private int[] biosData              = new int[8192];
    /**
     * 1024 entries, which the RAM zone's 0x03FF argument in setupMemory covers exactly.
     */
    private int[] ramData               = new int[1024];
    /**
     * 16384 entries, the size of the 0x2000-0x5FFF range.
     */
    private int[] nullData              = new int[16384];
    /**
     * Null until loadRom builds it; setupMemory hands it to the cartridge zone.
     */
    private int[] m_rgbCartridgeROM     = null;

    private boolean m_fPaused           = false;
    private int m_nPortBase             = 0;

    /**
     * 0 selects keypad readout and 1 selects joystick readout; setJoyMode sets it from the port
     * written.
     */
    private int m_bJoyMode              = 0;//mode 0=keypad
    /**
     * One 16-bit state word per controller. Bits 0-3 hold a keypad code (0xF when no key), bits 6
     * and 14 hold the two fire buttons, and bits 8-11 hold up, right, down and left; a pressed
     * button or direction has its bit cleared.
     */
    private int m_rgwJoyState[]         = {0,0};

    //  keypad and fire button masks
    private static final int m_kpdResetMask      = 0xf0ff;
    private static final int m_kpd0Mask          = 0;
    private static final int m_kpd1Mask          = 1;
    private static final int m_kpd2Mask          = 2;
    private static final int m_kpd3Mask          = 3;
    private static final int m_kpd4Mask          = 4;
    private static final int m_kpd5Mask          = 5;
    private static final int m_kpd6Mask          = 6;
    private static final int m_kpd7Mask          = 7;
    private static final int m_kpd8Mask          = 8;
    private static final int m_kpd9Mask          = 9;
    private static final int m_kpdAsteriskMask   = 10;
    private static final int m_kpdPoundMask      = 11;
    private static final int m_kpdFire1Mask      = 0x40;
    private static final int m_kpdFire2Mask      = 0x4000;

    //  joystick direction masks
    private static final int joyResetMask        = 0x0F00;
    private static final int joyUpMask           = 0x0100;
    private static final int joyRightMask        = 0x0200;
    private static final int joyDownMask         = 0x0400;
    private static final int joyLeftMask         = 0x0800;


    /**
     * Direction codes; each indexes m_rgwJoyPosMasks and is what getJoyDirection returns.
     */
    public static final int m_CV_JOYPOS_CENTER      = 0;
    public static final int m_CV_JOYPOS_NORTH       = 1;
    public static final int m_CV_JOYPOS_SOUTH       = 2;
    public static final int m_CV_JOYPOS_EAST        = 3;
    public static final int m_CV_JOYPOS_WEST        = 4;
    public static final int m_CV_JOYPOS_NORTHEAST   = 5;
    public static final int m_CV_JOYPOS_NORTHWEST   = 6;
    public static final int m_CV_JOYPOS_SOUTHEAST   = 7;
    public static final int m_CV_JOYPOS_SOUTHWEST   = 8;
    private static final int m_CV_NUM_JOYDIRECTIONS = 8;


    /**
     * Key codes; each indexes m_rgwKeypadStateMasks, and m_kpdKeyMap turns a keypad nibble back
     * into one of them.
     */
    public static final int m_CV_NUMPAD_NOTHING     = 0;
    public static final int m_CV_NUMPAD_0           = 1;
    public static final int m_CV_NUMPAD_1           = 2;
    public static final int m_CV_NUMPAD_2           = 3;
    public static final int m_CV_NUMPAD_3           = 4;
    public static final int m_CV_NUMPAD_4           = 5;
    public static final int m_CV_NUMPAD_5           = 6;
    public static final int m_CV_NUMPAD_6           = 7;
    public static final int m_CV_NUMPAD_7           = 8;
    public static final int m_CV_NUMPAD_8           = 9;
    public static final int m_CV_NUMPAD_9           = 10;
    public static final int m_CV_NUMPAD_POUND       = 11;
    public static final int m_CV_NUMPAD_ASTERISK    = 12;
    public static final int m_CV_FIRE1              = 13;
    public static final int m_CV_FIRE2              = 14;
    private static final int m_CV_NUM_KEYPAD_KEYS   = 14;


    /**
     * setKeypadKey treats only m_CV_BUTTON_NOTPRESSED as a release; any other value presses.
     */
    public static final int m_CV_BUTTON_PRESSED     = 0;
    public static final int m_CV_BUTTON_NOTPRESSED  = 1;

    /**
     * Indexes into m_rgwJoyState; setControlState drives only the primary controller.
     */
    public static final int m_CV_PRIMARY_CONTROLLER     = 0;
    public static final int m_CV_SECONDARY_CONTROLLER   = 1;




    /**
     * Translates the keypad nibble into the low bits readJoystick returns in keypad mode; e.g.
     * nibble 0 gives 10. Entries 12-15 give 15, so the released nibble 0xF reads as 15.
     */
    private static int[] m_rgbKeyCodes = { 10, 13, 7, 12, 2, 3, 14, 5, 1, 11, 6, 9 ,15,15,15,15 };
    /**
     * Indexed by direction code, these are the bits setJoyDirection clears, two bits for a
     * diagonal; e.g. NORTHEAST (5) clears 0x0100 | 0x0200.
     */
    private static int[] m_rgwJoyPosMasks =
    {
        ~joyResetMask, joyUpMask, joyDownMask, joyRightMask,
        joyLeftMask, joyUpMask |joyRightMask , joyUpMask |joyLeftMask,
        joyDownMask | joyRightMask, joyDownMask | joyLeftMask

    };

    /**
     * Indexed by key code: digits give the nibble value (m_CV_NUMPAD_7 = 8 gives 7), pound gives
     * 11, asterisk 10, and the fire codes give their bit masks 0x40 and 0x4000.
     */
    private static int[] m_rgwKeypadStateMasks =
    {
        0, m_kpd0Mask, m_kpd1Mask, m_kpd2Mask, m_kpd3Mask,
        m_kpd4Mask, m_kpd5Mask, m_kpd6Mask, m_kpd7Mask,
        m_kpd8Mask, m_kpd9Mask, m_kpdPoundMask, m_kpdAsteriskMask,
        m_kpdFire1Mask, m_kpdFire2Mask
    };

    /**
     * Indexed by the pressed direction bits shifted down by 8 (up 1, right 2, down 4, left 8). For
     * example, up and left give 9, NORTHWEST, while opposing pairs such as 5 (up and down) give
     * CENTER.
     */
    static int[] m_rgwJoyPosMap =
    {
        m_CV_JOYPOS_CENTER, m_CV_JOYPOS_NORTH, m_CV_JOYPOS_EAST,
        m_CV_JOYPOS_NORTHEAST, m_CV_JOYPOS_SOUTH, m_CV_JOYPOS_CENTER,
        m_CV_JOYPOS_SOUTHEAST, m_CV_JOYPOS_CENTER, m_CV_JOYPOS_WEST,
        m_CV_JOYPOS_NORTHWEST, m_CV_JOYPOS_CENTER, m_CV_JOYPOS_CENTER,
        m_CV_JOYPOS_SOUTHWEST, m_CV_JOYPOS_CENTER, m_CV_JOYPOS_CENTER,
        m_CV_JOYPOS_CENTER
    };

    /**
     * Indexed by the inverted keypad nibble. Key 5 is stored as nibble 5, inverts to 10, and entry
     * 10 is m_CV_NUMPAD_5; the released nibble 0xF inverts to 0, giving NOTHING.
     */
    static int[] m_kpdKeyMap =
    {
        m_CV_NUMPAD_NOTHING, m_CV_NUMPAD_NOTHING, m_CV_NUMPAD_NOTHING, m_CV_NUMPAD_NOTHING,
        m_CV_NUMPAD_POUND, m_CV_NUMPAD_ASTERISK, m_CV_NUMPAD_9, m_CV_NUMPAD_8,
        m_CV_NUMPAD_7, m_CV_NUMPAD_6, m_CV_NUMPAD_5, m_CV_NUMPAD_4,
        m_CV_NUMPAD_3, m_CV_NUMPAD_2, m_CV_NUMPAD_1, m_CV_NUMPAD_0
    };

    /*
        --- INFORMATION ---
    */
    @Override
    public final int getFrameRate()         { return 60; }
    /**
     * The active area is 264 - 8 = 256 pixels wide and 200 - 8 = 192 high, leaving an 8-pixel
     * border on each side of the 272 x 208 screen.
     */
    @Override
    public final int getActiveLeft()        { return 8; }
    @Override
    public final int getActiveTop()         { return 8; }

    @Override
    public final int getActiveRight()       { return 264; }
    @Override
    public final int getActiveBottom()      { return 200; }

    @Override
    public final float getSpeedFactor()     { return 1.0f; }

    @Override
    public final int getScreenWidth()       { return 272; }
    @Override
    public final int getScreenHeight()      { return 208; }

    @Override
    public final int getScanlineCount()     { return 208; }

    @Override
    public final int getSoundSamplingRate() { return 22050; }
    @Override
    public final int getSoundBitDepth()     { return 16; }
    @Override
    public final int getSoundChannels()     { return 2; }


    @Override
    public final Vector getSupportedDevices()
    {
        final Vector devices = new Vector();

        devices.addElement("rom");
        devices.addElement("col");

        return devices;
    }




    /*
        --- PORT ACCESS ---
    */
    public final int readPort(final int address)
    {
        // Only bits 5-7 of the port address pick the device, so every port in a 32-port block
        // behaves alike; e.g. 0xA1 and 0xBE both reach the video chip.
        switch(address & 0xE0)
            {
            case 0xA0: return tms9928a.readPort(address);

            case 0xE0: return readJoystick(address);


            // Ports in the 0x00, 0x20, 0x40, 0x60, 0x80 and 0xC0 blocks read as 0.
            default: return 0;
            }
    }


    public final void writePort(final int address, final int val)
    {
        switch(address & 0xE0)
            {
                // A write anywhere in these blocks only switches the controller read mode; val is
                // ignored.
                case 0x80:
                case 0xC0:
                {
                    setJoyMode(address);
                    return;

                }

            case 0xA0:
                {
                    tms9928a.writePort(address, val);
                    return;

                }


            case 0xE0:
            {
                // Only the value reaches the sound chip; the port address within the block is not
                // passed on.
                sn76489.write(val);
                break;
            }


            default:
            break;
            }
    }



    /*
        --- MEMORY ACCESS ---
    */
    public final void setupMemory()
    {
        /* 0x0000 - 0x1FFF = BIOS */
        /* 0x2000 - 0x5FFF = Unmapped */
        /* 0x6000 - 0x7FFF = RAM (1K, mirrored) */
        /* 0x8000 - 0xFFFF = Cartridge */

		this.bios = new MemoryZone(0x0000, 0x1FFF, 0x1FFF, 0, biosData, null, false);			/* BIOS */
        // The third argument spans each zone: 0x1FFF for the BIOS, 0x3FFF for the 16K unmapped
        // range and 0x7FFF for the 32K cartridge.
        this.nop  = new MemoryZone(0x2000, 0x5FFF, 0x3FFF, 0, nullData, null, false);			/* Unmapped */
        // 0x03FF covers the 1024-entry ramData inside the 8K window 0x6000-0x7FFF. This zone alone
        // passes true as its last argument.
        this.ram  = new MemoryZone(0x6000, 0x7FFF, 0x03FF, 0, ramData, null, true);

        // m_rgbCartridgeROM must already be filled; loadRom sets it just before calling
        // setupMemory.
        this.rom  = new MemoryZone(0x8000, 0xFFFF, 0x7FFF, 0, m_rgbCartridgeROM, null, false);




        // memSpace comes from hardReset, which must have run first; zones from an earlier call are
        // cleared before the four are added again.
        this.memSpace.clearZones();

        this.memSpace.addZone(this.bios);
        this.memSpace.addZone(this.nop);
        this.memSpace.addZone(this.ram);
        this.memSpace.addZone(this.rom);
    }


    /*
        --- INITIALISATION ---
    */
    @Override
    public final void hardReset()
    {
        super.hardReset();

        // A new bus is built on each hard reset and gets its zones only when setupMemory runs,
        // which here happens from loadRom.
        memSpace        = new MemoryBus(16);
        // The CPU takes the bus and this driver as its PortAccess, so its port I/O comes back to
        // readPort and writePort.
        z80             = new Z80Cpu(memSpace, this, false);
        tms9928a        = new Gpu(this.pixels);
        sn76489         = new SN76489(3579545);

        addSoundChip(sn76489);

        // Must follow construction, since it resets the CPU and video chip built just above.
        resetRegisters();


    }

    /*
        --- EVENTS ---
    */
    @Override
    public final void renderScanline(final int scanline, final boolean drawRequested)
    {


            // The CPU gets 228 per line, 208 * 228 = 47424 across a frame.
            z80.execute(228);


        // Only on the last line, 207, is the screen drawn, after which the video chip's update is
        // given the CPU.
        if(scanline == 207)
            {

                tms9928a.renderScreen(scanline);

                tms9928a.update(z80);

            }


    }

    @Override
    public final void resetRegisters()
    {
        // Every control is released and keypad mode restored before the CPU and video chip
        // restart.
        resetJoystick();
        z80.reset();
        tms9928a.reset();

    }

    /**
     * Required by PortAccess; here every read gives 0, and writeMemory ignores its value.
     */
    public final int readMemory(final int addr)
    {
        return 0x00;
    }

    public final void writeMemory(final int addr, final int val)
    {

    }

    public final int readJoystick(final int address)
    {
        // readPort already checks this block, so the 0xFF result arises only for other callers.
        if((address & 0xE0) == 0xE0)
            {
                // Address bit 1 picks the controller; e.g. 0xFC reads controller 0 and 0xFE reads
                // controller 1.
                final int joy = (address >> 1) & 0x1;
                int value = 0;
                // Joystick mode shifts bits 8-15 down, so directions land in bits 0-3 and the
                // bit-14 fire button in bit 6. Keypad mode keeps bits 4-7, fire bit 6 included,
                // and replaces the nibble with its m_rgbKeyCodes entry.
                if(0 != m_bJoyMode)//joy
                    value = m_rgwJoyState[joy] >> 8;
                else
                    value = (m_rgwJoyState[joy] & 0xF0) |
                    (m_rgbKeyCodes[m_rgwJoyState[joy] & 0x0F]);

                // Forces bits 4 and 5 high and bit 7 low. In keypad mode with nothing pressed,
                // 0xF0 | 15 = 0xFF reads as 0x7F; key 0 gives 0xF0 | 10 = 0xFA, read as 0x7A.
                return (value | 0xB0) & 0x7F;
            }
        return 0xFF;
    }

    public final void setJoyMode(final int address)
    {
        // Any other block leaves the mode unchanged.
        switch(address & 0xE0)
            {
            case	0x80: m_bJoyMode = 0;//key mode
                    break;

            case	0xC0: m_bJoyMode = 1;//joy mode
                    break;
            }
    }

    public final void resetJoystick()
    {
        // OR-ing 0xFFFF marks every direction, key and fire button released and sets the keypad
        // nibble to 0xF.
        m_bJoyMode = 0;
        m_rgwJoyState[0] |= 0xFFFF;
        m_rgwJoyState[1] |= 0xFFFF;
    }

    public final int setJoyDirection(final int joy, final int direction)
    {
        // Setting all four direction bits first releases any earlier direction, so a new direction
        // replaces the old one rather than combining with it.
        m_rgwJoyState[joy] |= joyResetMask;
        if(direction == m_CV_JOYPOS_CENTER)
            return 1;
        // Clears the bits for the chosen direction; e.g. SOUTHWEST (8) clears 0x0400 | 0x0800.
        // direction must be 0-8 to index the mask table.
        m_rgwJoyState[joy] &= (~m_rgwJoyPosMasks[direction]);
        return 1;
    }

    public final int setKeypadKey(final int joy, final int key, final int buttonState)
    {
        // Every key and fire bit is first set to released; buttonState 1 or key 0 stops here and so
        // acts as a release.
        m_rgwJoyState[joy] |= m_kpdResetMask;
        if((buttonState == m_CV_BUTTON_NOTPRESSED) || (key == m_CV_NUMPAD_NOTHING))
            return 1;
        // Because the reset above runs on every call, pressing any key or fire button drops
        // whatever key or fire press was held before.
        if((key == m_CV_FIRE1) || (key == m_CV_FIRE2))
            m_rgwJoyState[joy] &= (~m_rgwKeypadStateMasks[key]);
        else
            {
                // Other keys replace the nibble with their table value; e.g. m_CV_NUMPAD_3 (4)
                // stores 3.
                m_rgwJoyState[joy] &= 0xFFF0;
                m_rgwJoyState[joy] |= m_rgwKeypadStateMasks[key];
            }

        return 1;
    }

    public final int getJoyDirection(final int joy)
    {
        // Inverting the state turns pressed direction bits into 1s before the lookup; e.g. with
        // only left cleared, 0x0800 >> 8 = 8 gives WEST.
        return m_rgwJoyPosMap[(~m_rgwJoyState[joy] & joyResetMask) >> 8];
    }


    public final int isKeypadKeyPressed(final int joy, final int key)
    {

        // bResult has the pressed fire bits set and the keypad nibble inverted.
        int bResult = ~m_rgwJoyState[joy] & m_kpdResetMask;
        if((key == m_CV_FIRE1) && (bResult & m_kpdFire1Mask) == m_kpdFire1Mask)
            return 1;
        if((key == m_CV_FIRE2) && (bResult & m_kpdFire2Mask) == m_kpdFire2Mask)
            return 1;
        // Called with m_CV_NUMPAD_NOTHING, this returns 1 when no key is held.
        if(m_kpdKeyMap[bResult & 0xF] == key)
            return 1;
        return 0;
    }


    /*
        --- LOADING ---
    */
    @Override
    public final void loadBios(final InputStream input, final int size)
    {
        try
            {
                // Only size bytes are read into the 8K array; an end of stream gives -1, which the
                // & 255 stores as 0xFF.
                if(size > biosData.length)
                    throw new IllegalArgumentException("The BIOS file has " + size
                        + " bytes; the ColecoVision BIOS is 8 KB (8192 bytes)");
                for(int i = 0; i < size; i++)
                    {
                        biosData[i] = input.read() & 255;
                    }
            }

        catch(IOException e)
            {
                // A read failure ends the process with status -1.
                System.out.println("Error loading BIOS");
                System.exit(-1);
            }

    }

    @Override
    public final void loadRom(final InputStream input, final int size)
    {
        try
            {
                // readNBytes reads until the buffer is full or the stream ends, whatever each read
                // call delivers; the CRC is computed over the full buffer.
                final byte buffer[] = new byte[size];

                system.crc.reset();
                input.readNBytes(buffer, 0, size);
                system.crc.update(buffer);
                crc32 = system.crc.getValue();
                // 32768 entries match the 0x8000-0xFFFF zone. A size above 32768 makes the copy
                // below throw ArrayIndexOutOfBoundsException.
                final int[] temp = new int[32768];
                for(int i = 0; i < size; i++)
                    {
                        temp[i] = buffer[i] & 255;
                    }

                // mirror the image over the whole 32K cartridge space
                for(int i = 0; i < 32768; i++)
                    {
                        // Index i takes entry i % size, so a smaller image repeats: 8192 bytes
                        // appear four times, and a 24576-byte image is followed by its first 8192
                        // bytes. A size of 0 makes % throw ArithmeticException.
                        temp[i] = temp[i % size] & 255;
                    }
                this.m_rgbCartridgeROM = temp;
                setupMemory();
            }

        catch(IOException e)
            {
                System.out.println("Error loading Rom");
                System.exit(-1);
            }
    }

    @Override
    public final void setControlState(final int button)
    {
        // Each press replaces the primary controller's previous direction, or its previous key or
        // fire press, because setJoyDirection and setKeypadKey reset their bits first.
        switch(button)
            {
            case P1_LEFT:
                setJoyDirection(m_CV_PRIMARY_CONTROLLER, m_CV_JOYPOS_WEST);
                break;

            case P1_RIGHT:
                setJoyDirection(m_CV_PRIMARY_CONTROLLER, m_CV_JOYPOS_EAST);
                break;

            case P1_UP:
                setJoyDirection(m_CV_PRIMARY_CONTROLLER, m_CV_JOYPOS_NORTH);//up
                break;

            case P1_DOWN:
                setJoyDirection(m_CV_PRIMARY_CONTROLLER, m_CV_JOYPOS_SOUTH);//down
                break;

            case P0_CUSTOM_FIRE:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_FIRE1, m_CV_BUTTON_PRESSED);//fire1
                break;

            case P0_CUSTOM_0:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_0, m_CV_BUTTON_PRESSED);//key0
                break;

            case P0_CUSTOM_1:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_1, m_CV_BUTTON_PRESSED);//key1
                break;

            case P0_CUSTOM_2:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_2, m_CV_BUTTON_PRESSED);//key2
                break;

            case P0_CUSTOM_3:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_3, m_CV_BUTTON_PRESSED);//key3
                break;

            case P0_CUSTOM_4:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_4, m_CV_BUTTON_PRESSED);//key4
                break;

            case P0_CUSTOM_5:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_5, m_CV_BUTTON_PRESSED);//key5
                break;

            case P0_CUSTOM_6:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_6, m_CV_BUTTON_PRESSED);//key6
                break;

            case P0_CUSTOM_7:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_7, m_CV_BUTTON_PRESSED);//key7
                break;

            case P0_CUSTOM_8:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_8, m_CV_BUTTON_PRESSED);//key8
                break;

            case P0_CUSTOM_9:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_9, m_CV_BUTTON_PRESSED);//key9
                break;

            // The plus control acts as the second fire button, and minus, below, as the pound key.
            case P0_CUSTOM_PLUS:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_FIRE2, m_CV_BUTTON_PRESSED);//fire2
                break;

            case P0_CUSTOM_STAR:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_ASTERISK, m_CV_BUTTON_PRESSED);//*
                break;

            case P0_CUSTOM_MINUS:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_POUND, m_CV_BUTTON_PRESSED);
                break;
            }
    }

    @Override
    public final void clearControlState(final int button)
    {
        // Releasing any direction centers the joystick. Releasing any keypad or fire control
        // clears every key and fire button of the primary controller, not only the one released.
        switch(button)
            {
            case P1_LEFT:
            case P1_RIGHT:
            case P1_UP:
            case P1_DOWN:
                setJoyDirection(m_CV_PRIMARY_CONTROLLER, m_CV_JOYPOS_CENTER);//release all direction
                break;

            case P0_CUSTOM_FIRE:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_FIRE1, m_CV_BUTTON_NOTPRESSED);//fire1
                break;

            case P0_CUSTOM_0:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_0, m_CV_BUTTON_NOTPRESSED);//key0
                break;

            case P0_CUSTOM_1:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_1, m_CV_BUTTON_NOTPRESSED);//key1
                break;

            case P0_CUSTOM_2:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_2, m_CV_BUTTON_NOTPRESSED);//key2
                break;

            case P0_CUSTOM_3:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_3, m_CV_BUTTON_NOTPRESSED);//key3
                break;

            case P0_CUSTOM_4:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_4, m_CV_BUTTON_NOTPRESSED);//key4
                break;

            case P0_CUSTOM_5:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_5, m_CV_BUTTON_NOTPRESSED);//key5
                break;

            case P0_CUSTOM_6:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_6, m_CV_BUTTON_NOTPRESSED);//key6
                break;

            case P0_CUSTOM_7:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_7, m_CV_BUTTON_NOTPRESSED);//key7
                break;

            case P0_CUSTOM_8:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_8, m_CV_BUTTON_NOTPRESSED);//key8
                break;

            case P0_CUSTOM_9:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_9, m_CV_BUTTON_NOTPRESSED);//key9
                break;

            case P0_CUSTOM_PLUS:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_FIRE2, m_CV_BUTTON_NOTPRESSED);//fire2
                break;

            case P0_CUSTOM_STAR:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_ASTERISK, m_CV_BUTTON_NOTPRESSED);//*
                break;

            case P0_CUSTOM_MINUS:
                setKeypadKey(m_CV_PRIMARY_CONTROLLER, m_CV_NUMPAD_POUND, m_CV_BUTTON_NOTPRESSED);
            }
    }
}
