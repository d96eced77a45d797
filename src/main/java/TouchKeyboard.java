import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TouchKeyboard
{
	// key rectangles as {x1, y1, x2, y2}
	// main keyboard: 0 - centre key, 1-4 - direction keys, 5 - extended panel toggle

	// smaller keyboard
	private static final short[][] layoutCompact = {					 
		{11, 12, 21, 22},
		{11,  2, 21, 11},
		{11, 23, 21, 32},						 
		{ 1, 12, 10, 22},
		{22, 12, 31, 22},	 
		{ 1, 25,  8, 33}};

	// bigger keyboard
	private static final short[][] layoutFull = {					 
		{16, 16, 38, 38},
		{16,  0, 38, 15},
		{16, 39, 38, 54},						 
		{ 0, 16, 15, 38},
		{39, 16, 54, 38},	 
		{ 1, 42, 14, 54}};

	// extended key panel for canvas widths from 240 to 319
	private static final short[][] layoutWide = {										 					 										 
		{1, 1, 20, 12},						
		{104, 1,132, 12},						
		{136, 1, 148, 12},
		{150, 1, 162, 12},
		{164, 1, 176, 12},		 

		{1, 14, 20, 25},						
		{24, 1, 35, 12},						
		{37, 1, 48, 12},						
		{50, 1, 61, 12},						
		{63, 1, 74, 12},	
		{76, 1, 87, 12},		 
		{89, 1, 100, 12},

		{24, 14, 35, 25},						
		{37, 14, 48, 25},						
		{50, 14, 61, 25},						
		{63, 14, 74, 25},	
		{76, 14, 87, 25},		 
		{89, 14, 100, 25},
		
		{104, 14,132, 25},						
		{136, 14, 148, 25},
		{150, 14, 162, 25},
		{164, 14, 176, 25},

		{1, 29, 17, 53},						
		{21, 29, 37, 53},						
		{41, 29, 52, 40},						
		{56, 29, 76, 40},	
		{80, 29, 100, 40},		 
		{104, 29, 132, 40},

		{41, 42, 52, 53},						
		{56, 42, 76, 53},						
		{80, 42, 100, 53},						
		{104, 42, 117, 53},
		{119, 42, 132, 53},

		{150, 29, 162, 40},						
		{136, 42, 148, 53},
		{150, 42, 162, 53},
		{164, 42, 176, 53}};


	// extended key panel for canvas widths from 320
	private static final short[][] layoutWideAlt = {										 					 										 
		{1, 1, 23, 12},						
		{151, 1, 189, 12},						
		{194, 1, 212, 12},
		{214, 1, 232, 12},
		{234, 1, 252, 12},		 

		{1, 14, 23, 25},						
		{28, 1, 46, 12},						
		{48, 1, 66, 12},						
		{68, 1, 86, 12},						
		{88, 1, 106, 12},	
		{108, 1, 126, 12},		 
		{128, 1, 146, 12},

		{28, 14, 46, 25},						
		{48, 14, 66, 25},						
		{68, 14, 86, 25},						
		{88, 14, 106, 25},	
		{108, 14, 126, 25},		 
		{128, 14, 146, 25},
		
		{151, 14, 189, 25},						
		{194, 14, 212, 25},
		{214, 14, 232, 25},
		{234, 14, 252, 25},

		{1, 29, 23, 53},						
		{28, 29, 50, 53},						
		{55, 29, 73, 40},						
		{78, 29, 109, 40},	
		{114, 29, 146, 40},		 
		{151, 29, 189, 40},

		{55, 42, 73, 53},						
		{78, 42, 109, 53},						
		{114, 42, 146, 53},						
		{151, 42, 169, 53},
		{171, 42, 189, 53},

		{214, 29, 232, 40},						
		{194, 42, 212, 53},
		{214, 42, 232, 53},
		{234, 42, 252, 53}};


	// extended key panel for canvas widths below 240
	private static final short[][] layoutSmall = {					 
		{1, 1, 13, 7},
		{86, 1, 98, 7},
		{102, 1, 108, 7},
		{110, 1, 116, 7},
		{118, 1, 124, 7},		 

		{1, 9, 13, 15},						
		{17, 1, 26, 7},						
		{28, 1, 34, 7},						
		{36, 1, 42, 7},						
		{44, 1, 50, 7},	
		{52, 1, 58, 7},		 
		{60, 1, 66, 7},
		{68, 1, 74, 7},
		{76, 1, 82, 7},

		{52, 9, 58, 15},						
		{60, 9, 66, 15},						
		{68, 9, 74, 15},						
		{76, 9, 82, 15},
		{86, 9, 98, 15},												
		{102, 9, 108, 15},
		{110, 9, 116, 15},
		{118, 9, 124, 15},
		
		{1, 19, 13, 33},						
		{15, 19, 27, 33},						
		{31, 19, 38, 25},						
		{42, 19, 68, 25},	
		{36, 9, 50, 15},
		{72, 19, 98, 25},	

		{31, 27, 38, 33},						
		{42, 27, 68, 33},						
		{17, 9, 34, 15},
		{72, 27, 84, 33},						
		{86, 27, 98, 33},						
		{110, 19, 116, 25},											
		{102,27, 108, 33},
		{110, 27, 116, 33},												
		{118, 27, 124, 33}
		};


	//   keyboard display area left position
	private int originX = -1;
	/** origin top */
	private int originY;

	private Vector regions;

	private int panelHeight;
	private int panelWidth;

	//   canvas width the key layout was built for
	private int layoutWidth = -1;
	//   last view mode of the canvas
	public int lastViewMode = -1;
	//   last zoom mode of the canvas
	private int lastZoomMode;

	//  icons
	private Image keyImage;
	private Image keyImageAlt = null;
	private Image keyboardImage;
	private Image panelToggleImage;
	private Image cursorImage;
	private Image zoomKeyImage;
	private Image pressedImage;

	//  position of the last press or move
	private int pressX, pressY;

	// position of the last dispatched pointer event
	private int lastDragX = -1000, lastDragY = -1000;  
	// time of the last dispatched pointer event
	private long lastDragTime = 0;

	//  highlighted key
	public short hoverKey = -1;
	//  key that was already highlighted when pressed
	public short pendingKey = -1;

	//  time of the last press or repeat event
	public long lastEventTime = 0;
	//  input is ignored until the first release
	public boolean awaitingFirstRelease = true;

	// touch started outside the keyboard
	public boolean outsideTouch = false;

	// cursor mode: touches outside the keyboard move the view and the cursor
	public boolean cursorMode;
	// extended key panel is shown
	public boolean expanded = false;
	//  vector of key icons
	private Vector keyImages;
	//  vector of key names
	private Vector keyNames;

	/** Positions of the keys in keyLayout: the main keyboard, then from 6 the extended panel */
	private final byte keyCentre = 0,      keyPanelToggle = 5,
	keyEsc        = 6,     keyBackspace = 7,      keyIns         = 8,
	keyHome       = 9,     keyPgUp = 10,          keyTab         = 11,
	keyF1         = 12,    keyF12 = 23,           keyEnter       = 24,
	keyDel        = 25,    keyEnd = 26,           keyPgDown      = 27,
	keyCursorMode = 28,    keyZoom = 29,
	keyLeftClick  = 30,    keyShortcuts = 31,     keyTextInput   = 32,
	keyShift      = 33,    keyRightClick = 34,    keyStartMenu   = 35,
	keySpace      = 36,    keyAlt = 37,           keyCtrl        = 38,
	keyUp         = 39,    keyLeft = 40,          keyDown        = 41,
	keyRight      = 42;

	// each element is a key rectangle [x, y, width, height]
	private static short[][] keyLayout = null;

	// first and last direction key
	public final byte 
	keyLastArrow = 4, 
	keyFirstArrow = 1;

	/** 
	 * Key codes list.
	 */
	static public final int[] keyCodes = {-2, 65505, 65507, 65513, 65307,
		65288, 65293, 65289,
		65362, 65364, 65361, 65363,
		65365, 65366, 65367, 65360,
		32, 65535, -1, 65379, 65307};
	
	static public final String[] keyLabels = {"Ctrl+Alt+Del", "Shift", "Ctrl", "Alt", "Esc",
		"Backspace", "Enter", "Tab",
		"Up", "Down", "Left", "Right",
		"PgUp", "PgDown", "End", "Home",
		"Space", "Del", "F 1-12", "Ins"};

	// modifier key codes
	private final int zeroCode = 0, shiftCode = 65505, zeroCodeAlt = 0, altCode = 65513, ctrlCode = 65507;    

	//  true until the layout tables have been offset
	private static boolean layoutOffsetPending = true;

	/** Pointer action and x, y coordinates */
	public int pointerAction = 5, pointerX, pointerY;
	
	public boolean arrowsHidden;
	
	/** <code>expanded</code> state the layout was built for */
	public boolean wasExpanded;

	private long holdStartTime=0;

	private void blankRect(int[] data, short imgWidth, short x,short y,short width,short height) {
		short w = (short) (width + x);
		short h = (short) (height + y);

		for (short ly = y; ly < h; ly++) {
			for (short lx = x; lx < w; lx++) {
				// Writes 0xFFFFFF, which has a zero alpha byte. The blanked area is therefore
				// fully transparent once createRGBImage is called with processAlpha set to true.
				data[ly * imgWidth + lx] = 0xFFFFFF;
			}
		}
	}

	private void rebuildLayout() {
		try {
			if (canvas.displayWidth != layoutWidth) {
				short[][] smallArray = null;
				layoutWidth = canvas.displayWidth;
				short[][] bigArray;
				if (canvas.displayWidth >= 240) {
					cursorImage = Utils.getStyledImage(23,canvas.rotation);
					zoomKeyImage = Utils.getStyledImage(21,canvas.rotation);
					// background image for the extended mode
					pressedImage = Utils.getStyledImage(29,canvas.rotation);
					bigArray = layoutFull;
					keyboardImage = Utils.getStyledImage(19,canvas.rotation);
					panelToggleImage = Utils.getStyledImage(28,canvas.rotation);
					// the extended panel that fits the width, with its own table
					if (canvas.displayWidth >= 320) {
						smallArray = layoutWideAlt;
						keyImageAlt = Utils.getStyledImage(26,canvas.rotation);
					} else {
						smallArray = layoutWide;
						keyImageAlt = Utils.getStyledImage(25,canvas.rotation);
					}
				} else {
					pressedImage = Utils.getStyledImage(30,canvas.rotation);
					zoomKeyImage = Utils.getStyledImage(20,canvas.rotation);
					cursorImage = Utils.getStyledImage(22,canvas.rotation);
					bigArray = layoutCompact;
					smallArray = layoutSmall;
					keyboardImage = Utils.getStyledImage(18,canvas.rotation);
					panelToggleImage = Utils.getStyledImage(27,canvas.rotation);
					keyImageAlt = Utils.getStyledImage(24,canvas.rotation);
				}
				// Main keys come first, then the extended panel keys, so an index of 6 or more
				// always means an extended panel key. paint and handlePointer both depend on this
				// order.
				keyLayout = new short[bigArray.length + smallArray.length][4];
				if (canvas.rotation == 0) {
					for (byte i = 0; i < bigArray.length; i++) {
						keyLayout[i][0] = bigArray[i][0];
						keyLayout[i][1] = bigArray[i][1]; 
						// Converts the inclusive {x1, y1, x2, y2} form to {x, y, width, height}.
						// For example, the full centre key {19, 19, 41, 41} after the offset
						// becomes width and height 41 - 19 + 1 = 23.
						keyLayout[i][2] = (short)(bigArray[i][2] - bigArray[i][0] + 1); 
						keyLayout[i][3] = (short)(bigArray[i][3] - bigArray[i][1] + 1);
					}
					for (byte i = 0; i < smallArray.length; i++) {
						keyLayout[bigArray.length + i][0] = smallArray[i][0];
						keyLayout[bigArray.length + i][1] = smallArray[i][1];
						keyLayout[bigArray.length + i][2] = (short)(smallArray[i][2] - smallArray[i][0] + 1); 
						keyLayout[bigArray.length + i][3] = (short)(smallArray[i][3] - smallArray[i][1] + 1);
					}
				}

				if (canvas.rotation == 1) {

					// rotate rectangles to the rotated images
					for (byte i = 0; i<bigArray.length;i++) {						
						for (byte b = 0; b< 4; b++) keyLayout[i][b] = bigArray[i][b];
						short temp =  keyLayout[i][0];
						// Quarter turn for rotation 1. The new x is measured from the right edge
						// of keyboardImage using the old y2, and the old x1 becomes the new y.
						// Width and height are then derived from the swapped corners.
						keyLayout[i][0] = (short) (keyboardImage.getWidth()-keyLayout[i][3]-1);
						keyLayout[i][3] = keyLayout[i][2];
						keyLayout[i][2] = (short) (keyboardImage.getWidth()-keyLayout[i][1]-1);
						keyLayout[i][1] = temp;
						keyLayout[i][2] = (short)(keyLayout[i][2] - keyLayout[i][0] + 1); 
						keyLayout[i][3] = (short)(keyLayout[i][3] - keyLayout[i][1] + 1);
					}
					for (byte i = 0; i<smallArray.length;i++) {
						for (byte b = 0; b< 4; b++) keyLayout[bigArray.length + i][b] = smallArray[i][b];
						short temp =  keyLayout[bigArray.length + i][0];
						// Extended panel keys are also mirrored against keyboardImage's width
						// here, not keyImageAlt's. The rotation 2 branch below uses keyImageAlt's
						// height.
						keyLayout[bigArray.length + i][0] = (short) (keyboardImage.getWidth()-
								keyLayout[bigArray.length + i][3]-1);
						keyLayout[bigArray.length + i][3] = keyLayout[bigArray.length + i][2];				
						keyLayout[bigArray.length + i][2] = (short) (keyboardImage.getWidth()-
								keyLayout[bigArray.length + i][1]-1);
						keyLayout[bigArray.length + i][1] = temp;
						keyLayout[bigArray.length + i][2] = (short)(keyLayout[bigArray.length + i][2] - 
								keyLayout[bigArray.length + i][0] + 1); 
						keyLayout[bigArray.length + i][3] = (short)(keyLayout[bigArray.length + i][3] - 
								keyLayout[bigArray.length + i][1] + 1);
					}
				}

				if (canvas.rotation == 2) {

					// rotate rectangles to the rotated images
					for (byte i = 0; i<bigArray.length;i++) {						
						for (byte b = 0; b< 4; b++) keyLayout[i][b] = bigArray[i][b];
						short temp =  keyLayout[i][0];
						keyLayout[i][0] = keyLayout[i][1];
						// Quarter turn for rotation 2. The old y becomes x, and the new y is
						// mirrored from the image's bottom edge using the old x2.
						keyLayout[i][1] = (short) (keyboardImage.getHeight()-keyLayout[i][2]-1);
						keyLayout[i][2] = keyLayout[i][3];
						keyLayout[i][3] = (short) (keyboardImage.getHeight()-temp-1);
						keyLayout[i][2] = (short)(keyLayout[i][2] - keyLayout[i][0] + 1); 
						keyLayout[i][3] = (short)(keyLayout[i][3] - keyLayout[i][1] + 1);
					}
					for (byte i = 0; i<smallArray.length;i++) {
						for (byte b = 0; b< 4; b++) keyLayout[bigArray.length + i][b] = smallArray[i][b];
						short temp =  keyLayout[bigArray.length + i][0];
						keyLayout[bigArray.length + i][0] = keyLayout[bigArray.length + i][1];
						keyLayout[bigArray.length + i][1] = (short) (keyImageAlt.getHeight()-
								keyLayout[bigArray.length + i][2]-1);
						keyLayout[bigArray.length + i][2] = keyLayout[bigArray.length + i][3];				
						keyLayout[bigArray.length + i][3] = (short) (keyImageAlt.getHeight()-
								temp-1);
						keyLayout[bigArray.length + i][2] = (short)(keyLayout[bigArray.length + i][2] - 
								keyLayout[bigArray.length + i][0] + 1); 
						keyLayout[bigArray.length + i][3] = (short)(keyLayout[bigArray.length + i][3] - 
								keyLayout[bigArray.length + i][1] + 1);
					}
				}
			}

			// Rebuilds keyImage from keyboardImage every time this runs, even when the layout is
			// unchanged. This lets the blanking below follow desktopReady and fitToScreen.
			int[] data = new int[keyboardImage.getWidth() * keyboardImage.getHeight()];
			keyboardImage.getRGB(data, 0, keyboardImage.getWidth(), 0, 0, keyboardImage.getWidth(), keyboardImage.getHeight());
			// blank the centre key when it is not used
			if (!canvas.desktopReady)
				blankRect(data, (short) keyboardImage.getWidth(), keyLayout[keyCentre][0], keyLayout[keyCentre][1], keyLayout[keyCentre][2], keyLayout[keyCentre][3]);

			// blank the direction keys
			if (canvas.fitToScreen) {
				for (byte i = keyFirstArrow; i <= keyLastArrow; i++) {
					blankRect(data, (short) keyboardImage.getWidth(),
							keyLayout[i][0], keyLayout[i][1], keyLayout[i][2], keyLayout[i][3]);
				}
			}

			keyImage = Image.createRGBImage(data, keyboardImage.getWidth(), keyboardImage.getHeight(), true);
			
			// The panel toggle key. Its icon is swapped for panelToggleImage while the panel is
			// open and removed when it is closed.
			if (expanded) setKeyIcon(keyPanelToggle, false);
			else removeHighlight(keyPanelToggle);
		}	catch (Exception e) {
			Main.showAlert(null, "Stylus error", e.toString());
			keyImage = null;
		}
	}



	public TouchKeyboard(final MainMenuController mainMenu, final ScreenCanvas canvas) {
		this.mainMenu = mainMenu;
		this.canvas = canvas;
		arrowsHidden = !canvas.fitToScreen;
		lastZoomMode = canvas.zoomMode;

		keyImages = new Vector();
		keyNames = new Vector();

		// offset the layout tables once
		if (layoutOffsetPending) {
			layoutOffsetPending = false;

			short [][][] tmp = {		    
					layoutFull,
					layoutWide,
					layoutWideAlt};

			for (byte k = 0; k < tmp.length; k++) {
				for (byte i = 0; i < tmp[k].length; i++) {
					for (byte j = 0; j < tmp[k][i].length; j++) {
						// Runs once per class load, because the flag is static and cleared before
						// the loop. Every layout table gains a margin of 3 here, so a second pass
						// would shift the keys again.
						tmp[k][i][j] += 3;
					}
				}
			}
			tmp = new short [][][]{		    
					layoutCompact,
					layoutSmall};

			for (byte k = 0; k < tmp.length; k++) {
				for (byte i = 0; i < tmp[k].length; i++) {
					for (byte j = 0; j < tmp[k][i].length; j++) {
						// The compact tables get a margin of 2 instead of 3. For example, the
						// compact centre key {11, 12, 21, 22} becomes {13, 14, 23, 24}.
						tmp[k][i][j] += 2;
					}
				}
			}
		}
		cursorMode = true;
	}

	/**
	 * Paint keyboard icons
	 */
	public void paint(Graphics g) {
		try {
			if (canvas.viewMode != 3 && !canvas.historyVisible) {
				// update visual keyboard layout
				updateLayout();
				if (keyImage != null && canvas.rotation != -1) {

					// x and y where the main keyboard is drawn. With
					// rotation 0 it sits to the right of the extended panel. With rotation 1 the
					// panel is above it, so y moves down instead. With rotation 2 the panel is
					// drawn below the keyboard.
					short x = (short) originX, y = (short)originY;
					if (expanded) x += keyImageAlt.getWidth();
					if (canvas.rotation == 1) {
						x = (short)originX;
						if (expanded) y += keyImageAlt.getHeight();
					}
					if (canvas.rotation == 2) {
						x = (short)originX;
					}

					// extended mode background image
					if (expanded) g.drawImage(pressedImage, x, y, 0); 

					// draw virtual keyboard icon
					g.drawImage(keyImage, x, y, 0);

					// extended key panel
					if (expanded) {
						if (canvas.rotation == 0) g.drawImage(keyImageAlt, originX, originY, 0);
						if (canvas.rotation == 1) g.drawImage(keyImageAlt, originX, originY, 0);
						if (canvas.rotation == 2) g.drawImage(keyImageAlt, originX, originY + keyImage.getHeight(), 0);
					}

					// redraw highlighted keys
					for (short i = 0; i < keyImages.size(); i++) {
						// keyNames stores key indices as strings, parallel to keyImages. Both
						// vectors must always be added to and removed from together, or the icons
						// and names go out of step.
						int keyName = Utils.parseIntSafe((String) keyNames.elementAt(i));
						// key of the extended panel
						if (keyName >= 6) {
							if (expanded) {
								if (canvas.rotation == 2) 
									g.drawImage((Image)keyImages.elementAt(i), originX + keyLayout[keyName][0], originY + keyLayout[keyName][1] + keyImage.getHeight(), 0);
								else g.drawImage((Image)keyImages.elementAt(i), originX + keyLayout[keyName][0], originY + keyLayout[keyName][1], 0);
							}
						} else   {
							if (canvas.rotation == 1) {
								if (expanded) {
									g.drawImage((Image)keyImages.elementAt(i), x + keyLayout[keyName][0], keyImageAlt.getHeight() + originY + keyLayout[keyName][1], 0);
								}
								else g.drawImage((Image)keyImages.elementAt(i), x + keyLayout[keyName][0], originY + keyLayout[keyName][1], 0);
							}
							else
								g.drawImage((Image)keyImages.elementAt(i), x + keyLayout[keyName][0], originY + keyLayout[keyName][1], 0);
						}
					}
				}
			}
			// draw cursor image on pointer position
			if (canvas.touchCursorShown && cursorMode && canvas.viewMode != 2) {
				if (canvas.rotation == 0)  g.drawImage(cursorImage, pointerX - 6, pointerY, 0);
				if (canvas.rotation == 1)  g.drawImage(cursorImage, pointerX - 13, pointerY - 6, 0);
				if (canvas.rotation == 2)  g.drawImage(cursorImage, pointerX, pointerY - 6, 0);
			}
		}
		catch (Exception e) {
			Main.showAlert(null, "Stylus error2", e.toString());
		}
	}



	/**
	 * Highlights a key
	 * @param key virtual key code
	 */
	private void highlightKey(final short key) {
		try {			
			// When the panel is open, the toggle key shows the inverted shift icon rather than an
			// inverted slice of the keyboard.
			if (key == keyPanelToggle && expanded) {
				removeHighlight(key);
				setKeyIcon(key, true);
				return;
			}
			// draw cursor mode key
			if (key == keyCursorMode) {
				setKeyIcon(key, true);
				return;
			}
			// draw zoom key
			if (key == keyZoom && lastZoomMode == 1) {
				setKeyIcon(key, true);
				return;
			}

			pendingKey = -1;

			Image image = keyImage;
			// Extended panel keys are cut from keyImageAlt, and main keys are cut from keyImage,
			// because the rectangles are relative to their own image.
			if (key >= 6) image = keyImageAlt;

			// look for an already highlighted key
			short i = 0;
			while (i < keyNames.size() && key != Utils.parseIntSafe((String)keyNames.elementAt(i)))
				i++;

			// not loaded
			if (i == keyNames.size()) {
				int[] data = new int[keyLayout[key][2] * keyLayout[key][3]];

				image.getRGB(data, 0, keyLayout[key][2], keyLayout[key][0], keyLayout[key][1], keyLayout[key][2], keyLayout[key][3]);
				for (short j = 0; j < data.length; j++) {
					// Inverts the RGB channels and keeps the alpha channel, which produces the
					// highlighted look of a pressed key.
					data[j] = (data[j] & 0xFF000000) | (~data[j] & 0xFFFFFF);
				}

				Image keyIcon = Image.createRGBImage(data, keyLayout[key][2], keyLayout[key][3], true);
				if (keyIcon != null) {
					keyImages.addElement(keyIcon);
					keyNames.addElement(Utils.intToString(key));
				}
			} else pendingKey = key;
		}
		catch (Exception e) {}
	}




	/**
	 * Loads a key image on the key icon
	 * @param key virtual key code
	 * @param invert invert image if <code>true</code>
	 */
	private void setKeyIcon(final short key, boolean invert)
	{
		if (key == keyPanelToggle) {
			Image image = panelToggleImage;

			if (invert){
				int[] data = new int[image.getWidth() * image.getHeight()];
				image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				for (short i = 0; i < data.length; i++) {
					data[i] = (data[i] & 0xFF000000) | (~data[i] & 0xFFFFFF);
				}
				image = Image.createRGBImage(data, image.getWidth(), image.getHeight(), true);
			}
			removeHighlight(key);
			keyImages.addElement(image);
			keyNames.addElement(Utils.intToString(key));
		}

		// cursor mode key
		if (key == keyCursorMode) {
			Image image = null;
			removeHighlight(key);
			int data[] = new int[keyLayout[key][2]*keyLayout[key][3]];

			if (!cursorMode) {
				if (invert) {
					keyImageAlt.getRGB(data, 0, keyLayout[key][2], keyLayout[key][0], keyLayout[key][1], keyLayout[key][2], keyLayout[key][3]);
					for (short i = 0; i < data.length; i++) {
						data[i] = (data[i] & 0xFF000000) | (~data[i] & 0xFFFFFF);
					}		
				} else data = null;
			} else if (canvas.viewMode != 1 && !cursorMode) {
				for (short i = 0; i < data.length; i++) {
					data[i] = invert ? 0xFF000000 : 0xFFFFFFFF;
				}
			} else {
				//  draw cursor icon on a white key
				for (short i = 0; i < data.length; i++) {
					data[i] = 0xFFFFFFFF;
				}

				int[] iconData = new int[cursorImage.getWidth()*cursorImage.getHeight()];
				cursorImage.getRGB(iconData, 0, cursorImage.getWidth(), 0, 0, cursorImage.getWidth(), cursorImage.getHeight());

				// Centres the icon in the key. For example, a 20-pixel-wide key with a 12-pixel
				// icon gives an offset of 4. The arraycopy below assumes the icon fits inside the
				// key.
				short iconX = (short)((keyLayout[key][2] - cursorImage.getWidth()) / 2);
				short iconY = (short)((keyLayout[key][3] - cursorImage.getHeight()) / 2);

				for (short i = 0; i < cursorImage.getHeight(); i++) {				
					System.arraycopy(iconData, i * cursorImage.getWidth(),
							data, iconX + (i + iconY) * keyLayout[key][2], cursorImage.getWidth());
				}
				if (invert) {
					for (short i = 0; i < data.length; i++)
						data[i] = data[i] ^ 0xFFFFFFFF;
				}
				// Forces every pixel opaque after the XOR, which also flipped the alpha byte.
				for (short i = 0; i < data.length; i++)
					data[i] = data[i] | 0xff000000;
			}
			if (data!= null) image = Image.createRGBImage(data, keyLayout[key][2], keyLayout[key][3], true);

			// if image not null, add it and set key symbol
			if (image != null){
				keyImages.addElement(image);
				keyNames.addElement(Utils.intToString(key));
			}

		}
		// zoom key
		if (key == keyZoom) {
			Image image = null;
			removeHighlight(key);
			// fill image with white
			int[] data = new int[keyLayout[key][2] * keyLayout[key][3]];			 
			for (short i = 0; i < data.length; i++)
				data[i] = 0xFFFFFFFF;
			// centre the toggle icon
			int[] iconData = new int[zoomKeyImage.getWidth() * zoomKeyImage.getHeight()];
			zoomKeyImage.getRGB(iconData, 0, zoomKeyImage.getWidth(), 0, 0, zoomKeyImage.getWidth(), zoomKeyImage.getHeight());
			 

			short iconX = (short)((keyLayout[key][2] - zoomKeyImage.getWidth()) / 2);
			short iconY = (short)((keyLayout[key][3] - zoomKeyImage.getHeight()) / 2);

			for (short i = 0; i < zoomKeyImage.getHeight(); i++) {				
				System.arraycopy(iconData, i * zoomKeyImage.getWidth(),
						data, iconX + (i + iconY) * keyLayout[key][2], zoomKeyImage.getWidth());
			}

			if (invert) {
				for (short i = 0; i < data.length; i++)
					data[i] = (data[i] ^ 0xFFFFFFFF) | 0xff000000;
			}

			if (data!= null) image = Image.createRGBImage(data, keyLayout[key][2], keyLayout[key][3], true);

			// if image not null, add it and set key symbol
			if (image != null){
				keyImages.addElement(image);
				keyNames.addElement(Utils.intToString(key));
			}

		}
	}

	/**
	 * Removes a highlighted key image
	 * @param key virtual key code
	 */
	private void removeHighlight(final short key)
	{
		try {
			// release if loaded
			short i = 0;
			// Removes only the first match. Each add path releases first, so a key normally
			// appears at most once.
			while (i < keyNames.size() && key != Utils.parseIntSafe((String)keyNames.elementAt(i)))
				i++;
			if (i < keyNames.size()) {
				keyNames.removeElementAt(i);
				keyImages.removeElementAt(i);
			}
		}
		catch (Exception e) {}

	}

	/**
	 * Updates a virtual keyboard layout
	 */
	public void updateLayout() {

		// The expensive rebuild runs only when the refresh flag, the panel state or the view mode
		// changes. Dragging forces it by changing wasExpanded and lastViewMode.
		if (arrowsHidden != canvas.fitToScreen ||
				expanded != wasExpanded ||
				canvas.viewMode != lastViewMode) {
			wasExpanded = expanded;
			// redraw background
			canvas.repaint();
			// update icons
			rebuildLayout();

			// initial window origin
			if (originX == -1) {
				// The first placement is the bottom right corner. Rotated screens are then pulled
				// to x 10 or y 10.
				originX = canvas.screenWidth - keyImage.getWidth();
				originY = canvas.screenHeight - keyImage.getHeight();
				// rotated screens start near the edge
				if (canvas.rotation != 0) { 
					if (canvas.rotation == 1) {
						originX = 10;
					} else {
						originY = 10;
					}
				}
			}

			panelHeight = keyImage.getHeight();
			panelWidth = keyImage.getWidth();
			if (expanded)  {
				if (canvas.rotation == 0) panelWidth += keyImageAlt.getWidth(); 
				// turned, the panel lies above (1) or below (2) the keyboard
				if (canvas.rotation != 0) panelHeight += keyImageAlt.getHeight();
			}
			// do not out of screen bounds
			if (originX + panelWidth > canvas.screenWidth)
				originX = canvas.screenWidth - panelWidth;
			if (originY + panelHeight > canvas.screenHeight)
				originY = canvas.screenHeight - panelHeight;
			if (originX < 0) originX = 0;
			if (originY < 0) originY = 0;
		}
		// Must follow the comparison above, otherwise a change in fitToScreen would never trigger
		// a rebuild.
		arrowsHidden = canvas.fitToScreen;

		// update zoom key icon
		if (lastZoomMode != canvas.zoomMode) {
			lastZoomMode = canvas.zoomMode;
			if (lastZoomMode == 1) setKeyIcon(keyZoom, false);
			else removeHighlight(keyZoom);
		}

		// update cursor mode icon
		if (canvas.viewMode != lastViewMode) {
			lastViewMode = canvas.viewMode;
			if (lastViewMode == 1) cursorMode = true;
			// Refreshes the cursor mode key icon for the new view mode. repaint is needed because
			// the icon set changed.
			setKeyIcon(keyCursorMode, false);
			canvas.repaint();
		}
	}

	/** Time of the last release outside the keyboard */
	public long pressTime=0;

	/** Position of the last release outside the keyboard */
	public int dragDeltaX, dragDeltaY;

	/** Main menu controller class **/
	private MainMenuController mainMenu;

	/** Main canvas class **/
	private ScreenCanvas canvas;

	public synchronized void handlePointer(int type, int x, int y) {
		try {

			pointerX = x;
			pointerY = y;

			// a press without a preceding release gets a release first
			if (type == 3 && pointerAction != 5)
				handlePointer(5, x, y);
			pointerAction = type;

			// in view mode 2 move and release go to the canvas unless a key is held
			if (canvas.viewMode == 2 && type > 3 && type <= 5 && hoverKey == -1) {
				canvas.moveCursor(type, x, y);
				return;
			}

			// ignore input until the first release; the first paint builds the layout
			if (awaitingFirstRelease || keyLayout == null) {
				if (type == 5) awaitingFirstRelease = false;
				canvas.repaint();
				return;
			}
			// repeat a held direction key
			if (type == 6) {
				// Direction keys are indices 1 to 4, between keyFirstArrow and keyLastArrow. Type 6
				// repeats their pan while the key is held.
				if (hoverKey >= keyFirstArrow && keyLastArrow >= hoverKey)
					canvas.panView(hoverKey, 0, 0);
				lastEventTime = System.currentTimeMillis();
				return;
			}
			
			// in help screen only release key
			if (canvas.viewMode == 3 && type == 5) {
				if (!canvas.historyVisible) {
					canvas.handleKey(Canvas.KEY_POUND);
					return;
				}
			}
			// in history screen map all keys to buttons
			if (canvas.historyVisible) { 
				if (type == 5) {
					if (canvas.rotation != 0) {
						if (canvas.rotation == 1) { 
							// swap 
							int tmp = x; x = y; y = canvas.displayHeight-tmp;
						} else {
							// swap 
							int tmp = x; x = canvas.displayWidth-y; y=tmp;
						}
					}
					for (int i = 0; i < regions.size(); i++) {
						Region r = (Region) regions.elementAt(i);
						// The hit test uses strict bounds, so taps exactly on a region's edge miss
						// it.
						if (r.endValue < x && x < r.endValue + r.width && 
								r.y < y && y < r.y + r.height) {
							// translate position to history offset
							canvas.historyOffset += i; 
							canvas.historySelection = 0; 
							canvas.handleKey(Canvas.KEY_NUM5);
							return;
						}
					}
					// A tap outside every region pages by screen half. The keys are swapped for
					// rotation 1 because that orientation mirrors left and right.
					if (x > canvas.displayWidth / 2) {
						canvas.handleKey(canvas.rotation != 1 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
						return;
					}
					canvas.handleKey(canvas.rotation != 1 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
					return;
				}
				return;
			}

			// wait for a tap on the canvas
			if (canvas.buttonHeld) {
				pressX = x;
				pressY = y;
				if (type == 5) {
					if (canvas.checkTap(x, y)) 
						canvas.handleKey(Canvas.KEY_NUM6);
				}
				return;
			}

			if (type == 5) {
				canvas.touchCursorShown = false;
				if (outsideTouch) { 
					dispatchMouseEvent(type, -1, x, y);
				}
			} 

			// handle press
			if (type == 3) {

				pressX = x;
				pressY = y;
				outsideTouch = false;
				hoverKey = keyCentre;
				int nx = x - originX;
				int ny = y - originY;
				// centre key is not used
				if (!canvas.desktopReady)  hoverKey = keyFirstArrow;
				// extended panel shifts the keyboard
				if (expanded)  {
					if (canvas.rotation == 0) nx -= keyImageAlt.getWidth();
					if (canvas.rotation == 1) ny -= keyImageAlt.getHeight();
				}
				// find matching key
				while (hoverKey < keyLayout.length &&
						(!(keyLayout[hoverKey][0] <= nx && keyLayout[hoverKey][1] <= ny &&
								keyLayout[hoverKey][0] + keyLayout[hoverKey][2] > nx &&
								keyLayout[hoverKey][1] + keyLayout[hoverKey][3] > ny))) {
					hoverKey ++;
					// direction keys are skipped
					if (arrowsHidden && hoverKey == keyFirstArrow)
						hoverKey = keyPanelToggle;
					// first key of the extended panel
					if (hoverKey == 6) {
						if (expanded) {
							if (canvas.rotation == 0) nx += keyImageAlt.getWidth();
							if (canvas.rotation == 1) ny += keyImageAlt.getHeight();
							// From index 6 on, the search tests panel rectangles, so the offset
							// applied above is undone. With rotation 2 the panel lies below the
							// keyboard. When the panel is closed, the search stops.
							if (canvas.rotation == 2) ny -= keyboardImage.getHeight();
						} else {
							// will break
							hoverKey = (short)keyLayout.length;
						}
					}
				}
				if (hoverKey >= keyLayout.length) {
					hoverKey = -1;
					outsideTouch = true;
					nx = pressX - originX;
					ny = pressY - originY;
					// pressed on a free area of the keyboard images
					if (expanded) { 
						if (canvas.rotation == 0) nx -= keyImageAlt.getWidth();
						if (canvas.rotation == 1) ny -= keyImageAlt.getHeight();
						if (nx >= 0 && ny >= 0 && nx < keyboardImage.getWidth() && 
								ny < keyboardImage.getHeight()) {
							outsideTouch = false;
							// -2 marks a press on the keyboard background. It does not fire a key,
							// but a drag still moves the keyboard.
							hoverKey = -2;
						} else{
							if (expanded) {
								if (canvas.rotation == 0) nx += keyImageAlt.getWidth();
								if (canvas.rotation == 1) ny += keyImageAlt.getHeight();
								if (canvas.rotation == 2) ny -= keyboardImage.getHeight();	
								if (nx >= 0 && ny >= 0 && nx < keyImageAlt.getWidth() && 
										ny < keyImageAlt.getHeight()) {
									outsideTouch = false;
									hoverKey = -2;			
								}
							}
						}
					}
				} else highlightKey(hoverKey);
				lastEventTime = System.currentTimeMillis();
				if (outsideTouch) {
					if (cursorMode) {
						canvas.touchCursorShown = true;
						canvas.repaint();
						// draw the cursor image on the screen
						canvas.moveCursor(-1, pressX, pressY);
						return;
					}
					dispatchMouseEvent(type, 1, pressX, pressY);
				}
				return;
			} 

			if (outsideTouch) {
				if (cursorMode) {
					// pan the view
					if (type == 5) {
						canvas.panView(-1,-(x-pressX),-(y-pressY));
						// draw the cursor image on the screen
						canvas.moveCursor(-1, x, y);			
						canvas.repaint();
						pressX = x;
						pressY = y;
					}
				} else {
					if (type == 5) {
						// a second release near the last one within 750 ms
						if (System.currentTimeMillis() - pressTime < 750L) {
							final int shift = 10;
							// dragDeltaX and dragDeltaY hold the previous release position until
							// they are reassigned below. Subtracting x and y turns them into the
							// distance between the two taps.
							dragDeltaX -= x;
							dragDeltaY -= y;
							if (dragDeltaX < shift && dragDeltaX > -shift &&
								dragDeltaY < shift && dragDeltaY > -shift ) {	
								dispatchMouseEvent(type, 1, x, y);
								dispatchMouseEvent(type, 0, x, y);
							}
						}
						dragDeltaX = x; dragDeltaY = y;
						pressTime = System.currentTimeMillis();
						dispatchMouseEvent(type, 0, x, y);
					}
					if (type == 4) {
						dispatchMouseEvent(type, -1, x, y);
					}
				}

			} else // if a key or the keyboard is held
				if ((hoverKey >= 0) || hoverKey == -2) {
					// if pointer moved in 20 pix in each dimension
					if (!(pressX - x > 20 || pressY - y > 20 || 
							pressX - x < -20 || pressY - y < -20)) {

						// on release -> handle the pressed key
						if (type == 5) {
							if (hoverKey == keyCentre) {
								removeHighlight(hoverKey);
								canvas.pressCenter();
							} else if (hoverKey >= keyFirstArrow && keyLastArrow >= hoverKey) {
								// direction keys
								removeHighlight(hoverKey);
								canvas.panView(hoverKey, 0, 0);
							} else if (hoverKey == keyPanelToggle) {
								// extended panel toggle
								removeHighlight(hoverKey);
								expanded = !expanded;
								lastViewMode = -1;
								// keep the keyboard in place
								if (!expanded) {
									// Shifts the origin by the panel size so the main keyboard
									// stays where it was on screen when the panel opens or closes.
									if (canvas.rotation == 0) originX += keyImageAlt.getWidth();
									if (canvas.rotation == 1) originY += keyImageAlt.getHeight();
								} else {
									if (canvas.rotation == 0) originX -= keyImageAlt.getWidth();
									if (canvas.rotation == 1) originY -= keyImageAlt.getHeight();
								}
								// send held keys when the panel is closed
								if (!expanded)  {
									String tmp = getPressedKeysText();
									if (tmp.length() > 0) canvas.sendText(tmp);
								}
								rebuildLayout();
							} else if (hoverKey == keyCursorMode) {
								// cursor mode toggle
								removeHighlight(keyCursorMode);
								lastViewMode = -1;
								cursorMode = !cursorMode;
								// back to mouse mode (in mouse mode that key would click)
								if (!cursorMode && canvas.viewMode != 0 && canvas.viewMode != 2) {
									canvas.pressKey(Canvas.KEY_NUM1);
								}
							} else if (hoverKey == keyZoom) {
								// zoom toggle
								removeHighlight(keyZoom);
								// displayHeight is compared against screen height here as it
								// stands. When both tests fail, zoom mode 2 is forced.
								if (canvas.displayWidth > canvas.screenWidth &&
										canvas.displayHeight > canvas.screenHeight) {
									canvas.pressKey(Canvas.KEY_NUM8);
									if (canvas.zoomMode == 1) {
										setKeyIcon(hoverKey, false);
									}
								} else {
									canvas.zoomMode = 2;
									canvas.pressKey(Canvas.KEY_NUM9);
								}
								lastViewMode = -1;
							} else if (hoverKey == keyLeftClick && canvas.viewMode == 0) {
								dispatchMouseEvent(type, 1, -1, -1);
								dispatchMouseEvent(type, 0, -1, -1);
								removeHighlight(keyLeftClick);
							} else if (hoverKey == keyRightClick && canvas.viewMode == 0) {
								dispatchMouseEvent(type, 4, -1, -1);
								dispatchMouseEvent(type, 0, -1, -1);
								removeHighlight(keyRightClick);
							} else if (hoverKey == keyShortcuts) {
								canvas.handleKey(Canvas.KEY_NUM4);
								removeHighlight(keyShortcuts);
							} else if (hoverKey == keyStartMenu) {
								canvas.sendText("#Ctrl#Esc");
								removeHighlight(keyStartMenu);
							} else if (hoverKey != keyShift && 
									hoverKey != keyAlt && 
									hoverKey != keyCtrl) {
								String command = null;
								if (hoverKey == keyTextInput) {
									canvas.handleKey(Canvas.KEY_NUM0);
								} else if (hoverKey >= keyF1 && keyF12 >= hoverKey) {
									// function keys F1 - F12
									String num = Utils.intToString(hoverKey - keyF1 + 1); 
									if (num.length() == 1) num = "0" + num;
									command = "F" + num;
								} else {
									switch(hoverKey) {
									case keyEsc:
										command = "Esc";
										break;
									case keyBackspace:
										command = "Backspace";
										break;
									case keyIns:
										command = "Ins";
										break;
									case keyHome:
										command = "Home";
										break;
									case keyPgUp:
										command = "PgUp";
										break;
									case keyTab:
										command = "Tab";
										break;
									case keyEnter:
										command = "Enter";
										break;
									case keyDel:
										command = "Del";
										break;
									case keyEnd:
										command = "End";
										break;
									case keyPgDown:
										command = "PgDown";
										break;
									case keySpace:
										command = "Space";
										break;
									case keyUp:
										command = "Up";
										break;
									case keyLeft:
										command = "Left";
										break;
									case keyDown:
										command = "Down";
										break;
									case keyRight:
										command = "Right";
										break;
									default:
										break;
									}
								}

								// send command if understand
								if (command != null) {
									canvas.sendText("#" + command);
								}
								removeHighlight(hoverKey);
							} else {
								// modifier keys stay pressed until pressed again
								int modifier = 0;
								switch (hoverKey) {
								case keyShift:
									modifier = shiftCode;
									break;
								case keyAlt:
									modifier = altCode;
									break;
								case keyCtrl:
									modifier = ctrlCode;
									break;
								default:
									break;
								}
								if (pendingKey == hoverKey) {
									removeHighlight(hoverKey);
									if (modifier != 0) canvas.sendKeyEvent(modifier, false);
								} else if (modifier != 0) {
									canvas.sendKeyEvent(modifier, true);
								}
							}

							hoverKey = -1;
						} // release key

					} else {
						// drag - move the virtual keyboard 
						originX = x - (pressX - originX);
						originY = y - (pressY - originY);
						// set current mouse position as last pos for next movement
						pressY = y;
						pressX = x;
						//  do not drag out of screen bounds
						if (originX < 0) originX = 0;
						if (originY < 0) originY = 0;
						if (originX + panelWidth > canvas.screenWidth)
							originX = canvas.screenWidth - panelWidth;
						if (originY + panelHeight > canvas.screenHeight)
							originY = canvas.screenHeight - panelHeight;
						// A sticky modifier keeps its highlight while the keyboard is dragged. Any
						// other key's highlight is dropped.
						if (pendingKey != hoverKey) removeHighlight(hoverKey);
						hoverKey = -2;
						// update view
						lastViewMode = -1;
						lastZoomMode = -1;
						// Forcing wasExpanded to differ makes the next updateLayout re-clamp and
						// rebuild.
						wasExpanded = !expanded;
						canvas.repaint();
					}
					canvas.repaint();
				}
		}
		catch (Exception e) {
			Main.showAlert(null, "Stylus error3", e.toString());
		}	
	}

	// send pointer event to the canvas
	private void dispatchMouseEvent(final int type,final int param,final int x,final int y) {		
		// In cursor mode, pointer events are not forwarded.
		if (cursorMode) return;
		if (type == 3) {
			holdStartTime = System.currentTimeMillis();
		}
		if (type == 4) {
			canvas.moveCursor(param, x, y);
		} else {
			// events close to the last one within a second reuse its position
			if (lastDragTime + 1000 > System.currentTimeMillis() &&
					lastDragX-x < canvas.displayWidth/20 &&
					lastDragY-y < canvas.displayHeight/20 && 
					lastDragX-x > -canvas.displayWidth/20 &&
					lastDragY-y > -canvas.displayHeight/20) 
			{
				if (type == 5 && System.currentTimeMillis() - holdStartTime < 1000) {
					canvas.moveCursor(param, lastDragX, lastDragY);	
					holdStartTime = 0;
				} else {
					canvas.moveCursor(param, lastDragX, lastDragY);
				}
			}
			else {
				canvas.moveCursor(param, x, y);			
				lastDragX = x; 
				lastDragY = y;
			}
			lastDragTime = System.currentTimeMillis();
		}
	} 

	// initialize history screen regions
	public void initRegions() {
		regions = new Vector();
	}

	public void addRegion(int x,int y,int width,int height) {
		Region reg = new Region(0,x,y,width,height,false);
		regions.addElement(reg);
	}

	/**
	 * Gets the current pressed key text
	 */
	public String getPressedKeysText() {
		String ret = "";
		for (short i = 0; i < keyNames.size(); i ++) {
			int realKey = 0;
			// The modifier code is looked up but never added to ret, so this method always returns
			// an empty string.
			switch(Utils.parseIntSafe((String)keyNames.elementAt(i))) {
			case keyShortcuts:
				realKey = zeroCode;
				break;
			case keyShift:
				realKey = shiftCode;
				break;
			case keyStartMenu:
				realKey = zeroCodeAlt;
				break;
			case keyAlt:
				realKey = altCode;
				break;
			case keyCtrl:
				realKey = ctrlCode;
				break;
			default: break;
			}
		}
		return ret;
	}
}
