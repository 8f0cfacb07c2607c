/*
 * Draws a game's pixel frames in an AWT window through OpenGL. renderPixels filters the source
 * pixels into a frame and repaints the canvas, whose paintGL calls renderFrame. renderFrame
 * converts the frame into a power-of-two texture and draws it as one textured quad stored in a
 * display list. updateLayout letterboxes the image inside the window whenever the window or the
 * canvas reports a component event. initFlag and windowResizeFlag decide which GL state
 * renderFrame rebuilds before drawing.
 */
package potato.system.renderer;

import static org.lwjgl.opengl.GL11.*;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.AWTGLCanvas;

import potato.driver.PotatoDriver;
import potato.system.FileChooser;

public class PotatoLWJGLRenderer extends Renderer{

	RenderCanvas canvas = null;
	
	PotatoDriver driver;
	
	Keyboard keyboard;

	IntBuffer pixelBuffer;
	/**
	 * Receives the single texture name from glGenTextures; LWJGL needs a direct buffer in native
	 * order.
	 */
	IntBuffer textureIds = 
			ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
	
	int texWidth,texHeight,aa;
	
	int[] buffer;
	int[] pixels = null;

	Insets insets;
	
	/**
	 * Stays true until a texture and display list exist for the current picture size; renderPixels
	 * sets it again when that size changes.
	 */
	boolean initFlag = true;
	
	/**
	 * Set by every updateLayout call, and renderFrame calls updateLayout first, so the viewport is
	 * reset and the display list recompiled on every frame after the first.
	 */
	boolean windowResizeFlag = true;
	
	boolean blackFlag;
	
	int windowWidth,windowHeight;
	
	int drawWidth,drawHeight;
	
	float aspectRatio,windowAspectRatio;
		
	/**
	 * A fixed list name that is not obtained from glGenLists; buildDisplayList recompiles into the
	 * same name.
	 */
	int displayList = 1;
	
	// Fits the image into the window while keeping its aspect ratio.
	private final void updateLayout()
	{

		Dimension d = container.getSize();
		insets = container.getInsets();
				
		// Insets hold the frame borders and title bar, so this is the drawable client area.
		windowWidth = (int)d.getWidth() - insets.left - insets.right;
		windowHeight = (int)d.getHeight() - insets.top - insets.bottom;
				
		aspectRatio = (float)imageWidth / (float)imageHeight;
		windowAspectRatio = (float)windowWidth / (float)windowHeight;
		
		drawWidth = windowWidth;
		drawHeight = windowHeight;
		
		// Example: a 256x240 image (ratio about 1.0667) in an 800x600 area (1.333) is wider than
		// needed, so drawWidth = round(1.0667*600) = 640 and drawHeight stays 600.
		if(windowAspectRatio > aspectRatio) drawWidth = Math.round(aspectRatio*windowHeight);
		else drawHeight = Math.round(windowWidth / aspectRatio);	
		
		windowResizeFlag = true;
		
		// The RenderCanvas constructor calls this before its result is stored in canvas, so the
		// canvas is only resized on later calls.
		if (canvas != null)
		{
			
			canvas.setVisible(true);		
		    canvas.setSize(new Dimension(windowWidth,windowHeight));
		    canvas.setLocation(insets.left,insets.top);
		}
	}
		
	@Override
	final public void initialize(Container window, int[] pixels, int width,int height) 
	{
		super.initialize(window, pixels, width, height);
				
		driver = FileChooser.getInstance().driver;
		
		// Opens the window at twice the driver's screen size, e.g. 512x480 for 256x240, before the
		// insets are subtracted.
		window.setSize(new Dimension(driver.getScreenWidth()*2,driver.getScreenHeight()*2));
			
		sizeTexture();
		
		try {			
			canvas = new RenderCanvas();
			
			// Keys now go to the canvas, which takes focus, instead of the window.
			window.removeKeyListener(FileChooser.getInstance());
			window.removeAll();
			
			window.add(canvas);
			window.addComponentListener(canvas);
			
			canvas.addKeyListener(FileChooser.getInstance());
			canvas.requestFocus();
						
			updateLayout();
		}
		catch(LWJGLException e){ throw new IllegalStateException("Cannot create the GL canvas", e); }
		
		
	}
	
	// Sizes the texture and its upload buffer for the image.
	private final void sizeTexture()
	{
		// Example: a 256x240 image gets a 256x256 texture.
		texWidth = nextPowerOfTwo(imageWidth);
		texHeight = nextPowerOfTwo(imageHeight);
				
		// Four bytes per texel, so 256x256 needs 262144 bytes.
		pixelBuffer = 
				ByteBuffer.allocateDirect((texWidth*texHeight)<<2).order(ByteOrder.nativeOrder()).asIntBuffer();
	}
	
	protected static int nextPowerOfTwo(int size)
	{
		int p = 1;
		
		// Doubling before the first test means the result is at least 2: 1 gives 2, 240 gives 256,
		// 256 stays 256.
		do {
			p <<= 1;
		}while (p < size);
		
		System.out.println(p);

		return p;
	}
	
	private final void setupProjection()
	{

		try{
			
			if(windowAspectRatio > aspectRatio)
			{
				// Centres the letterboxed area: with the widths above, x = (800-640)/2 = 80.
				glViewport((windowWidth-drawWidth)/2,0,drawWidth,windowHeight);
			}
			else
			{
				glViewport(0,(windowHeight-drawHeight)/2,windowWidth,drawHeight);
			}
			glMatrixMode(GL_PROJECTION);
			glLoadIdentity();
			// Image pixels map straight to viewport coordinates, with y = 0 at the bottom.
			glOrtho(0,imageWidth,0,imageHeight,-1,1);

			glMatrixMode(GL_MODELVIEW);
			glLoadIdentity();	
		}
		catch(Exception e){}
	}
	public final void initTexture()
	{
		glEnable(GL_TEXTURE_2D);
			
		glShadeModel(GL_SMOOTH);
		glClearColor(0.0f,0.0f,0.0f,0.5f);
		glHint(GL_PERSPECTIVE_CORRECTION_HINT,GL_NICEST);
		
		glClear(GL_COLOR_BUFFER_BIT);
		glGenTextures(textureIds);
		// A name of 0 means no texture could be created, and the process exits.
		if(textureIds.get(0) == 0) System.exit(1);
		
		glBindTexture(GL_TEXTURE_2D,textureIds.get(0));
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        
		
        // Allocates storage at the padded texture size; the GL_RGB internal format drops the alpha
        // byte.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, texWidth, texHeight,
                0, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
	}
	
	final public boolean renderFrame()
	{    
		updateLayout();
		
		if(windowResizeFlag || initFlag)
		{
			canvas.setVisible(true);
			setupProjection();

			// On the first frame the list is built below, only after initTexture has created the
			// texture it binds.
			if(windowResizeFlag && !initFlag)
			{
				buildDisplayList();
			}
			
			windowResizeFlag = false;
		}
		if(initFlag)
		{
			glEnable(GL_DOUBLEBUFFER);
						
			initTexture();
			buildDisplayList();
	        
			initFlag = false;
		}

		// The texture must hold the new frame before the list draws it.
		uploadPixels();

		glCallList(displayList);
		
		return true;
	}
	
	private final class RenderCanvas extends AWTGLCanvas implements ComponentListener
	{
		public final void componentHidden(ComponentEvent e)
		{
			this.componentResized(e);
		}
		public final void componentMoved(ComponentEvent e)
		{

			this.componentResized(e);
		}
		
		public final void componentShown(ComponentEvent e){
			this.componentResized(e);
		}
		
		public final void componentResized(ComponentEvent e)
		{
			updateLayout();
		}
		
		public RenderCanvas() throws LWJGLException
		{
			
			super();
			
			// The canvas listens to its own events as well as the window's, which initialize
			// registers.
			this.addComponentListener(this);
			
			windowResizeFlag = true;
			updateLayout();
		}

		
		@Override
		public final void paintGL()
		{
			try	{
				// Ties swapBuffers to the display refresh.
				setVSyncEnabled(true);
				PotatoLWJGLRenderer.this.renderFrame();
				swapBuffers();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public final void renderPixels(int x, int y, int width, int height)
	{

		if(imageFilter == null) 
			return;
		
		// The filter produces the frame that uploadPixels reads.
		pixels = imageFilter.apply(x, y, width, height, sourcePixels, sourceWidth);
		
		// A game that changes its picture size gets a texture of the new size on the next frame.
		if(width != imageWidth || height != imageHeight)
		{
			imageWidth = width;
			imageHeight = height;
			sizeTexture();
			initFlag = true;
		}
		
		// Repaint reaches renderFrame through paint, which makes the GL context current, and paintGL.
		canvas.repaint();
	}
		
	// Copies the current frame into the texture buffer in RGBA byte order.
	private void uploadPixels() {
		if(pixels == null) return;
		
		// row and ox start equal, so source row i goes to texture row imageHeight-1-i; the top
		// source row lands at the bottom of the texture, which the y-up projection shows at the
		// top.
		int row = (imageHeight - 1) * texWidth;
		int prow = (imageHeight - 1) * imageWidth;
		int ox = (imageHeight - 1) * texWidth;
		int i,j;
	   
		// For a pixel such as 0x00123456, this builds 0xFF563412, which a little-endian store
		// writes as bytes 12 34 56 FF, i.e. RGBA.
		if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
		{
			for (i = imageHeight - 1;i >= 0;i--)
			{
				for (j = imageWidth - 1; j >= 0; j--) 
					pixelBuffer.put(ox - row + j, 0xff000000 | pixels[prow + j] >> 16 | pixels[prow + j] &  0xff00 | ((pixels[prow + j]) &  0xff) << 16);
			
				row -= texWidth;
				prow -= imageWidth;
			
			}
		}
		else
		{
			// Big-endian stores 0x123456FF in that order, giving the same RGBA bytes.
			for (i = imageHeight - 1;i >= 0;i--)
			{
				for (j = imageWidth - 1; j >= 0; j--) 
					pixelBuffer.put(ox - row + j, (pixels[prow + j]<<8)|0xff);
			
				row -= texWidth;
				prow -= imageWidth;
			
			}
			
		}
		
		// Re-specifies the whole texture each frame; texels outside the image area keep their
		// earlier contents.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, texWidth, texHeight,
	                0, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
	}
	
	public final void buildDisplayList()
	{
		// The bind recorded here keeps the texture name current at compile time, so a new texture
		// needs a rebuilt list.
		glNewList(displayList,GL_COMPILE);
		
		final float quadWidth = (float)(imageWidth-1);
		final float quadHeight = (float)(imageHeight-1);
		
		// Only the used part of the texture is sampled: 256x240 in 256x256 gives s up to 1.0 and t
		// up to 0.9375.
		final float width = (float)imageWidth / (float)texWidth;
		final float height = (float)imageHeight / (float)texHeight;
		
		


		// Clearing is part of the list, so each call also erases the letterbox bars.
		glClear(GL_COLOR_BUFFER_BIT);

		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_REPEAT);		
		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_REPEAT);
		glBindTexture(GL_TEXTURE_2D, textureIds.get(0));

		glBegin(GL_QUADS);
		glNormal3f(0f,0f,-1f);
		glTexCoord2f(0.0f,0.0f);
		glVertex2f(0.0f,0.0f);

		glTexCoord2f(width,0.0f);
		glVertex2f(quadWidth,0.0f);          

		glTexCoord2f(width,height);
		glVertex2f(quadWidth,quadHeight);

		glTexCoord2f(0.0f,height);
		glVertex2f (0.0f,quadHeight);

		glEnd();
		
		glEndList();
	}

}
