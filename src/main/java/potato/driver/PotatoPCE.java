package potato.driver;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import potato.cpu.huc6280.Huc6280Cpu;
import potato.cpu.huc6280.PceBusListener;
import potato.gpu.ColorPalette;
import potato.gpu.VideoDisplayController;
import potato.soundchip.ProgrammableSoundGenerator;
import potato.system.FileChooser;

/** 
*
* This is the driver class that instantiates
* various components of a PC Engine.
*
**/

public class PotatoPCE extends PotatoDriver implements PceBusListener, Serializable {

    protected Huc6280Cpu cpu = null; 						// The most important component.

    protected VideoDisplayController vdc = null;		// The VDC,
    protected ColorPalette vce = null;				// Video Color Encoder,

    protected ProgrammableSoundGenerator psg = null;     // PSG

    protected boolean US = false;

  // Some ROMs names/signatures for security checks.
    protected boolean nFound = false;
    protected boolean eFound = false;
    protected boolean cFound = false;

  // WorkRAM, Save RAM.
    protected int[] workRam = new int[8192];
    protected int[] battery = new int[2048];

  // PageRAM (Memory Page Register (MPR) used in Banked Access)
    protected int number_of_pages = 128;
    /**
     * Static, so every driver instance shares the same ROM page table.
     */
    protected static int[][] HuCard = new int[128][8192];

  // Memory access variables.
    protected int[][] page = new int[8][];
    protected int[] MPR = new int[8];

  // Joypad port state (one bit per button).
    protected int padD = 15;
    protected int padB = 15;

  // Battery RAM state
    protected boolean batteryRam = false;

    protected int clr;  // Joypad clear line
    protected int sel;  // Joypad select line

  // Set once the NEC signature has been tracked.
  
  boolean romDetectionFinished = false;
  
  /** 
  *
  * Bit-reversed value of each nibble.
  *
  **/
  static final int[] inverted_nibble = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };


  /**
  *
  * Returns framerate (60)
  *
  **/
  @Override
  final public int getFrameRate() { return 60; }
 
 /**
  *
  * Returns the screen's left border (zero if the vdc hasn't been instantiated yet)
  *
  **/   
  @Override
  final public int getActiveLeft() {
  
    if(vdc == null) return 0;
    
    return (512 - vdc.getDisplayWidth()) / 2; 
  
  }
 /**
  *
  * Returns the screen's top border (zero if the vdc hasn't been instantiated yet)
  *
  **/
  @Override
  final public int getActiveTop() { 
 
    // The VDC draws line n into buffer row n, so the picture starts at the top.
    return 0; 
  
  }  

 
 /**
  *
  * Returns the display's right edge in pixels (512 is the buffer's width. 
  * Active display width is fetched from the vdc).
  *
  **/
  @Override
  final public int getActiveRight() {
  
    if(vdc == null) return 512;
    
    // This gives the right edge of the centred area. A width of 256 yields 128 + 256 = 384.
    return ((512 - vdc.getDisplayWidth()) / 2) + vdc.getDisplayWidth();
    
  }

 /**
  *
  * Returns the display's bottom edge in pixels (256 is the buffer's height. 
  * Active display height is fetched from the vdc).
  *
  **/  
  @Override
  final public int getActiveBottom() {
  
    if(vdc == null) return 256;
    
    return vdc.getDisplayHeight();
  
  }

 /**
  *
  * Returns screen width in pixels (512).
  *
  **/  
  @Override
  final public int getScreenWidth() { return 512; }
  
 /**
  *
  * Returns screen height in pixels (256).
  *
  **/
  @Override
  final public int getScreenHeight() { return 256; }
  
 /**
  *
  * Returns number of scanlines (512).
  *
  **/   
  @Override
  final public int getScanlineCount() { return 512; }

 /**
  *
  * Returns sound sampling rate (22050).
  *
  **/   
  @Override
  final public int getSoundSamplingRate() { return 22050; }
  
 /**
  *
  * Returns the game's suggested speed factor (1.25).
  *
  **/      
  @Override
  final public float getSpeedFactor() { return 1.25f; }
  
 /** 
  *
  * Returns sound's bit depth (16-bit resolution).
  *
  **/      
  @Override
  final public int getSoundBitDepth() { return 16; }
  
 /** 
  *
  * Returns sound's number of channels (2).
  *
  **/       
  @Override
  final public int getSoundChannels() { return 2; }
  
 /** 
  *
  * Returns the devices supported by this driver ("pce").
  *
  **/     
  @Override
  final public Vector getSupportedDevices() {
    
     Vector v;
     v = new Vector();
     v.addElement("pce");
     return v;
     
  }
  
 /**
  *
  * Hard resets the machine's state.
  *
  **/   
  @Override
  final public void hardReset() {

     super.hardReset();

   // Reset cpu registers.
    resetRegisters();  
    
  }
  
 /**
  *
  * Creates new CPU, VCE, VDC and PSG instances and resets the CPU.
  *
  **/   
  @Override
  final public void resetRegisters() {
    
   // Instantiate the VCE, VDC, PSG and CPU.
    cpu = new Huc6280Cpu(this);
    // The VCE and CPU must exist before the VDC, which takes both in its constructor.
    vce = new ColorPalette();
    vdc = new VideoDisplayController(cpu, vce, pixels, getScreenWidth());
    psg = new ProgrammableSoundGenerator();
    
   // Add the PSG to the sound chips, which runFrame updates once per frame.
     addSoundChip(psg);
    
   // Reset the CPU.
     cpu.reset();
    
  }

 /** 
  *
  * Returns the fraction of the current frame that has been emulated
  * (scanlines of 228 cycles, 116736 cycles per frame).
  *
  **/     
  @Override
  final public double getFrameProgress() {
  
    // Progress is cycles into the frame over 512 scanlines × 228 = 116736. Scanline 256 with 114
    // spare cycles gives (58368+114)/116736 ≈ 0.501.
    frameProgress = currentScanline * 228.0d;
    frameProgress += Huc6280Cpu.fullCycles % 228; 
    
    frameProgress = frameProgress / 116736.0d;
    
    return frameProgress;
  
  }  
  
 /** 
  *
  * Runs the CPU for one scanline and renders it in the VDC.
  *
  **/     
  @Override
  final public void renderScanline(int scanline, boolean create_line) { 
     
    // 228 cycles per scanline, matching the constant in getFrameProgress.
    cpu.execute(228);     // Run the CPU 1 scanline
    vdc.renderScanline(scanline, create_line);    // Render     
  
  }
  
  
 /** 
  *
  * Track NEC signature
  *
  **/     
    private void trackNecSignature(int data) { 
    
  	if(romDetectionFinished == true) return;
  
    	// The checks run C, then E, then N, so one byte advances the match by at most one step. A
    	// wrong byte resets the match, but the 0x4E test below can still start a new one. "NNEC"
    	// therefore matches.
    	if(nFound == true && eFound == true) {
		if(data == 0x43) { 
			cFound = true; 
			romDetectionFinished = true; 
			System.out.println("NEC found");
		} else { nFound = false; eFound = false; }
  	}
  
	if(nFound == true) {
		if(data == 0x45) { eFound = true; }
		else { nFound = false; }
    	}
  
    
  	if(data == 0x4E) { nFound = true; }
    
    } 
    

 /**
  *
  * Reverses the bit order
  *
  **/       
    private final static int reverseBits(int data) {
    
    // Each nibble is reversed and the two nibbles are swapped. For example, 0x12 (00010010)
    // becomes 0x48 (01001000), and 0x01 becomes 0x80.
    int hinibble = inverted_nibble[data & 0x0f] << 4;
    int lonibble = inverted_nibble[(data & 0xf0) >> 4];
    return (hinibble | lonibble) & 0xff;
    
        
    }

 /**
  *
  * Loads a ROM.
  *
  **/    
  @Override
  final public void loadRom(InputStream in, int size) {

    int i, j;


   try {
     
   // Discard header if needed.
     int number_of_pages = (size % 1024 != 0) ? (size-512)/8192 : size/8192;

     // A size that is not a multiple of 1024 is taken to carry a 512-byte header, which is
     // skipped. For example, 262656 bytes gives (262656-512)/8192 = 32 pages.
     if (size%1024 != 0) { in.skipNBytes(512l); }

     System.out.println("Number of pages : " + number_of_pages);

    
     byte[] pageData = new byte[8192];
     
   
   // Reset CRC32 checker
    system.crc.reset();

   // Every slot gets its own page again: a previous ROM left slots aliased or null.
    for (i=0; i < 128; i++) { HuCard[i] = new int[8192]; }

   // Read ROM.
   if(number_of_pages != 48) { 
    for (i=0; i < number_of_pages; i++) {        
      in.readNBytes(pageData, 0, 8192);   
      system.crc.update(pageData);     
      for (j=0; j < 8192; j++)
      { HuCard[i][j] = (pageData[j] & 0xFF); }            
      FileChooser.bytesLoaded += 8192;
    } 
   
   // Test if it is a TG-16 ROM...
    if(HuCard[0][8191] < 0xE0) { 
     // Reached only when the last byte of the first page is below 0xE0. Every loaded page is then
     // bit-reversed in place.
     System.out.println("US ROM Found ! Bitswapping in progress...");
     for (i=0; i < number_of_pages; i++) {   
      if(HuCard[i] != null) { 
      for (j=0; j < 8192; j++)
      { 
       HuCard[i][j] = reverseBits(HuCard[i][j]);
      } 
     }           
    }
   }
   
   
   // Pages above the loaded count alias lower pages by reference instead of copying them. With 32
   // pages, slot 40 is the same array as slot 8.
   for (i=number_of_pages; i < 128; i++) { HuCard[i] = HuCard[i % number_of_pages]; }    

   } else { 
   // A 48-page image reads pages 0-31 and then 64-95, while slots 32-63 stay null.
   for(i = 0; i < 32; i++) {        
      in.readNBytes(pageData, 0, 8192);   
      system.crc.update(pageData);     
      for (j=0; j < 8192; j++)
      { HuCard[i][j] = (pageData[j] & 0xFF); }            
      FileChooser.bytesLoaded += 8192;    
   }
   // Nulling these slots makes mapPage hand out null for banks 0x20-0x3F, so reads from them fall
   // through to the MPR switch in readBankedMemory.
   for(i = 32; i < 64; i++) { HuCard[i] = null; }
   for(i = 64; i < 96; i++) {        
      in.readNBytes(pageData, 0, 8192);   
      system.crc.update(pageData);     
      for (j=0; j < 8192; j++)
      { HuCard[i][j] = (pageData[j] & 0xFF); }            
      FileChooser.bytesLoaded += 8192;    
   } 

   // Test if it is a TG-16 ROM...
    if(HuCard[0][8191] < 0xE0) { 
     System.out.println("US ROM Found ! Bitswapping in progress...");
     for (i=0; i < 96; i++) {   
      if(HuCard[i] != null) { 
      for (j=0; j < 8192; j++)
      { 
       HuCard[i][j] = reverseBits(HuCard[i][j]);
      } 
     }           
    }
   }
   	
    	// With 48 pages, i % 48 maps slots 96-127 onto 0-31.
    	for(i = 96; i < 128; i++) { HuCard[i] = HuCard[i % number_of_pages]; } 
        System.gc();
   }
    
   // Get CRC32
    crc32 = system.crc.getValue();
      


  }  catch (Exception e) { System.out.println("Exception while reading ROM (driver part)"); }

  
  // This runs even when reading threw, so the CPU restarts on whatever HuCard already holds.
  cpu.reset();

}

 /** 
  *
  * Clears the pad bit for the given key code.
  *
  **/ 
  @Override
  final public void setControlState(int keyCode) {
    
   /** 
  *
  * Y0...Y3 are the same as keypress
  * so you can use these to read keypress
  * if set to 1 :)
  *
  **/ 
  switch(keyCode) {
  
    // Pad bits are active low: a press clears a bit. P1_BUTTON_1-4 map to padB bits 0-3, and
    // P1_UP, P1_RIGHT, P1_DOWN and P1_LEFT map to padD bits 0-3.
    case P1_BUTTON_4:
    padB &= 0xF7;
    break;
    
    case P1_BUTTON_3:
    padB &= 0xFB;
    break;
    
    case P1_BUTTON_2:
    padB &= 0xFD;
    break;
    
    case P1_BUTTON_1:
    padB &= 0xFE;
    break;
    
    case P1_DOWN:
    padD &= 0xFB;
    break;  
      
    case P1_RIGHT:
    padD &= 0xFD;
    break;  
      
    case P1_UP:
    padD &= 0xFE;
    break;              

    case P1_LEFT:
    padD &= 0xF7;
    break; 
    
    
    } 
    
  }
  
 /** 
  *
  * Sets the pad bit for the given key code.
  *
  **/ 
  @Override
  final public void clearControlState(int keyCode) {
    
   /** 
  *
  * Y0...Y3 are the same as keypress
  * so you can use these to read keypress
  * if set to 1 :)
  *
  **/ 
  switch(keyCode) {
  
    // The inverse of setControlState: a release sets the bit back, and 15 means nothing is held.
    case P1_BUTTON_4:
    padB |= 0x08;
    break;
    
    case P1_BUTTON_3:
    padB |= 0x04;
    break;
    
    case P1_BUTTON_2:
    padB |= 0x02;
    break;
    
    case P1_BUTTON_1:
    padB |= 0x01;
    break;
    
    case P1_DOWN:
    padD |= 0x04;
    break;  
      
    case P1_RIGHT:
    padD |= 0x02;
    break;  
      
    case P1_UP:
    padD |= 0x01;
    break;              

    case P1_LEFT:
    padD |= 0x08;
    break; 
    
    
    } 
    
  }    

 /**
  *
  * Maps a bank of memory to the MPR
  *
  **/
   final public void mapPage(int whichPage, int bankNumber) {
    
     int realBankNumber = bankNumber & 0xFF;        
     MPR[whichPage] = realBankNumber;      

     // Banks below 0x80 index HuCard directly. Banks 0xF8-0xFB all point at the same 8K workRam,
     // so they mirror each other. Any other bank, including 0xF7 (battery) and 0xFF (I/O), leaves
     // the slot null.
     if(realBankNumber < 0x80) { page[whichPage] = HuCard[realBankNumber]; }
     else if(realBankNumber >= 0xF8 && realBankNumber < 0xFC) { page[whichPage] = workRam; } // Check if workRam
     else { page[whichPage] = null; }

   }
    
    
 /**
  *
  * Returns the bank mapped in the given MPR
  *
  **/       
  final public int getPageIndex(int whichPage) { return MPR[whichPage]; }
  
 /**
  *
  * Writes I/O Registers (0x2000 - 0x3FFF)
  *
  **/ 
   final public void writeHardwareRegister(int offset, int data) { 
   
    // Each device occupies a 0x400 window and its registers mirror inside it. For example, 0x0405
    // reaches VCE register 5 and 0x0C03 reaches timer register 1. Everything from 0x1800 up goes
    // to battery control.
    if(offset < 0x400) { vdc.writeRegister(offset & 0x03, data); } // VDC
    else if(offset < 0x800) { vce.writeRegister(offset & 0x07, data); } // VCE
    else if(offset < 0xC00) { psg.writeRegister(offset & 0x0F, data); } // PSG
    else if(offset < 0x1000) { cpu.writeTimer(offset & 0x01, data); } // Timer
    else if(offset < 0x1400) { setControllerSelect(data); } // Joypad
    else if(offset < 0x1800) { cpu.writeIrqRegister(offset & 0x03, data); } // Interrupt registers
    else { updateBatteryRamEnable(offset, data); } // Battery RAM control
       	    
  }
  
 /**
  *
  * Writes to memory through the page table
  *
  **/ 
   final public void writeMemory(int offset, int data) {  
    
    // This goes straight through the page table, so it must only be used for banks mapped to an
    // array. A null slot such as I/O or battery throws here.
    page[(offset >> 13) & 7][offset & 0x1FFF] = (data & 0xFF);
     
  }
 
 /**
  *
  * Fetches from memory
  *
  **/ 
  final public int readMemory(int offset) {
 
    return (page[(offset >> 13) & 7][offset & 0x1FFF] & 0xFF); 
  }
 
 /**
  *
  * Fetches a 16-bit little-endian value from memory
  *
  **/  
  final public int readMemory16(int offset) {
 
    // Each byte is resolved separately. At offset 0x1FFF the high byte comes from the next slot,
    // and at 0xFFFF the slot index wraps to 0.
    return ((page[((offset + 1) >> 13) & 7][(offset + 1) & 0x1FFF] & 0xFF) << 8) | (page[(offset >> 13) & 7][offset & 0x1FFF] & 0xFF); 
  }  
  
 /**
  *
  * Reads I/O Registers (0x2000 - 0x3FFF)
  *
  **/   
  final public int readHardwareRegister(int offset) { 
   
    if(offset < 0x400) { return vdc.readRegister(offset & 0x03); } // VDC
    else if(offset < 0x800) { return vce.readRegister(offset & 0x07); } // VCE
    else if(offset < 0xC00) { return psg.readRegister(offset & 0x0F); } // PSG
    else if(offset < 0x1000) { return cpu.readTimer(offset & 0x01); } // Timer
    else if(offset < 0x1400) { return readPadInput(); } // Joypad
    else if(offset < 0x1800) { return cpu.readIrqRegister(offset & 0x03); } // Interrupt registers
    else { return onBatteryDisableRead(offset); }
    
  }
 
 /**
  *
  * Writes a byte to the bank mapped at the given address
  *
  **/   
  final public void writeBankedMemory(int offset, int data) {
  
   // Definitions
    int pageNumber = MPR[(offset >> 13) & 7] & 0xFF;
    int realOffset = offset & 0x1FFF;
 
    data = (data & 0xFF);
  
    // Only workRam and battery can be written through here. Writes to HuCard banks land in the
    // default branch and are only logged.
    if(pageNumber >= 0xF8 && pageNumber < 0xFC) { workRam[realOffset] = data; }
    else {
    
    switch(pageNumber) {
   
      case 0xF7:
      // The 2K battery mirrors four times across the 8K bank, so offset 0x0805 writes battery[5].
      // Writing 0x1807 with bit 7 set enables writes, and reading 0x1803 disables them. Reads
      // below do not check the flag.
      if(batteryRam) { battery[(realOffset % 2048)] = data; }     
      break;

      case 0xFF:
      writeHardwareRegister(realOffset, data);      
      break;
        
      default:
      System.out.println("Bad WriteMem8 access at Page $" + Integer.toHexString(pageNumber) + " Offset: $" + Integer.toHexString(realOffset) + " Program Counter $" + Integer.toHexString(cpu.PC));
      break;
              
    }
    
   }
     
  }
 
 /**
  *
  * Reads a byte from the bank mapped at the given address
  *
  **/    
  final public int readBankedMemory(int offset) {
    
   // Definitions
    int slot = (offset >> 13) & 7;
    int realOffset = offset & 0x1FFF;
    
    if(page[slot] != null) { 
     
     return (page[slot][realOffset] & 0xFF);   
     
    }
    
    // Only reached for null slots; the bank number is taken from MPR.
    switch(MPR[slot]) {
          
      case 0xF7:
      return (battery[(realOffset % 2048)] & 0xFF);      
      
      case 0xFF:
      
      return readHardwareRegister(realOffset) & 0xFF;
              
      default:
      System.out.println("ReadMem 8 unused page !??!");
      break;
      
    }  

  return 0xFF;
     
 }
 
 /**
  *
  * Enables Battery RAM for reading/writing
  *
  **/       
    private void updateBatteryRamEnable(int offset, int data) { if(offset == 0x1807) { if((data & 0x80) != 0) { batteryRam = true; } } }
    
    
 /**
  *
  * Disables Battery RAM for reading/writing
  *
  **/       
    private int onBatteryDisableRead(int address) {
      
      if(address == 0x1803) { batteryRam = false; }
      return 0xFF;
      
    }
    
    
 
 /**
  *
  * Marks whether the loaded game is a US (TG-16) ROM.
  *
  **/
  
  public final void setUsRom(boolean yesno) { US = yesno; }
  
 
 /**
  *
  * Sets the joypad select and clear lines.
  *
  **/    
  public final void setControllerSelect(int data) {
    
         this.sel = (data & 0x01);
         this.clr = ((data >> 1) & 0x01);
  }
 
 /**
  *
  * Returns the joypad nibble selected by the select line
  * (zero while the clear line is set).
  *
  **/    
  public final int readPadInput() {
    
   /** 
  *
  * Y0...Y3 are the same as keypress
  * so you can use these to read keypress
  * if set to 1 :)
  *
  **/        
    if(this.clr == 0) {
      
      // The select line chooses padB (0) or padD (1). While the clear line is 1, the read returns
      // 0.
      if(this.sel == 0) return (padB & 0x0F);
      else return (padD & 0x0F);
      
    }
    
    return 0x00;
    
  }

  /**
  *
  * Selects the register awaiting to be written.
  *
  **/  
  public final void writeVdcRegisterSelect(int data) { vdc.writeRegister(0, data); }
    
 /**
  *
  * Writes the lower byte of a 16-bit value
  *
  **/    
  public final void writeVdcDataLow(int data) { vdc.writeRegister(2, data); }
   
 /**
  *
  * Writes the higher byte of a 16-bit value
  *
  **/      
  public final void writeVdcDataHigh(int data) { vdc.writeRegister(3, data); }
  
 /** 
  *
  * Runs the driver's routine, then links the VDC back to the CPU,
  * the VCE and the pixel buffer.
  *
  **/   
  @Override
  public final void playSoundChips() {
    
     super.playSoundChips();
    
    // Points the VDC back at this driver's current CPU, VCE and pixel buffer after the base
    // routine has run.
    vdc.cpu = cpu;
    vdc.vce = vce;
    vdc.buffer = pixels;
     
}
    
}
