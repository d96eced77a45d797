/*
 * Shows a remote desktop on a MIDP canvas and turns keypad, soft-key and pointer input into
 * pointer, key, clipboard and update requests for Main.client. Command, paint, key and pointer
 * callbacks all enter through the synchronized dispatchEvent, where they change the shared view
 * state (viewMode, zoomMode, viewX/viewY, cropX/cropY, the cursor) and append Region events with
 * queueEvent. A worker thread started by the constructor runs run(): every 250 ms it copies
 * changed rectangles into an offscreen image through refreshFrame and copyRegion, asks the server
 * for updates, and drains the event queue to the client. A new visible area is handed over through
 * cropChanged: key handlers set cropX/cropY and the flag, and refreshFrame copies that area and
 * adopts it as viewX/viewY. With rotation 1 or 2 the remote axes are swapped, so screen maths uses
 * rotated coordinates and is converted back only when talking to the server.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * DesktopCanvas receives the cancel and enter key codes, rotation and soft-key flag; the same
 * values are also kept in fields here for the key handling below.
 */
public class ScreenCanvas extends DesktopCanvas implements CommandListener, Runnable
{
  /**
   * The two rotations use opposite directions: 1 uses the clockwise framebuffer readers and
   * TRANS_ROT90 for the pointer image, 2 the counter-clockwise readers and TRANS_ROT270.
   */
  public int rotation; // 0 = none, 1 and 2 = rotated
  /**
   * Set to 1 when the keyboard text box opens the special-key list; lists 4 and 5 then insert
   * "#Name" into inputText at caretPosition and reopen the text box instead of sending.
   */
  private int pendingKeyMode = 0; // 0 = send directly, 1 = insert into the text box
  /**
   * Chooses in setShortcut between inserting the chosen shortcut into inputText (set by text-box
   * command 30) and sending it at once (cleared by key '4').
   */
  private boolean shiftPending;
  /**
   * Id of the last screen shown through Main.show; handleCommand reads command priorities
   * differently for each id. It stays -1 until the constructor's showScreen(0).
   */
  private int lastScreenId = -1;
  /**
   * Direction of the previous arrow key, compared with the next one for acceleration.
   */
  private int lastKeyAction = 0;
  /**
   * Zoom wanted for the next crop; refreshFrame copies it into zoomMode when it applies
   * cropChanged.
   */
  private int zoomLevel = -1;
  /**
   * Scale in effect: 0 fits the whole remote desktop to the screen, 1 shows remote pixels one to
   * one, 2 shows an area twice the screen size. It is -1 until the remote size is known, and
   * refreshFrame does nothing while it is negative.
   */
  public int zoomMode = -1;
  /**
   * Pixel buffer reused by copyRegion; allocated on first use for the current screenWidth and
   * dropped when the canvas size changes.
   */
  private int[] rowBuffer = null;
  /**
   * The values -1 and -2 are also assigned; they match none of the mode branches in painting or
   * key handling, and a mouse key turns them back into 0.
   */
  public int viewMode = 0; // 0 = mouse, 1 = scroll, 2 = zoom selection, 3 = direct keys
  /**
   * Top-left corner, in rotated remote pixels, of the area currently held in offscreenImage.
   */
  private int viewX = 0, viewY = 0;
  /**
   * cursorX/cursorY are the pointer position in screen pixels; lastCursorX/lastCursorY give the
   * old pointer area to repaint after a move; pointerWidth/pointerHeight are the size of the
   * server's pointer image.
   */
  private int cursorX = 0, cursorY = 0, lastCursorX = 0, lastCursorY = 0, pointerWidth, pointerHeight;
  /**
   * pageHeight is the number of rows copyRegion moves per block; clipWidth/clipHeight keep the
   * canvas size at setup so a resize can be detected; cursorWidth/cursorHeight size the overlay
   * image; savedMode holds the view mode across a zoom; remoteWidth/remoteHeight are the remote
   * size after the rotation swap.
   */
  private int pageHeight = 0, clipWidth = 0, clipHeight = 0, cursorWidth, cursorHeight, keyRepeatCount = 0, savedMode, remoteWidth = 0, remoteHeight = 0;
  /**
   * caretPosition is where list choices are inserted into inputText; cursorOffsetX/cursorOffsetY
   * are the pointer hot spot, 10 by 10 until the server sends one.
   */
  private int caretPosition, cursorOffsetX = 10, cursorOffsetY = 10;
  /**
   * screenWidth/screenHeight are the canvas area showing the desktop, never larger than the remote
   * size; displayWidth/displayHeight are the canvas size in the rotated frame, used to place
   * overlays; zoomRectWidth/zoomRectHeight size the zoom selection rectangle.
   */
  public int screenWidth = 0, screenHeight = 0, displayWidth, displayHeight, zoomRectWidth, zoomRectHeight;
  /**
   * Candidate zoom while zoom-in searches for a level; it is reset to 3 before and after each
   * search.
   */
  public int zoomStep = 3;
  /**
   * lastKeyTime drives arrow acceleration; frameRequestTime records the worker's first frame
   * refresh.
   */
  private long lastKeyTime = 0, frameRequestTime = 0;
  /**
   * Mouse button held down with key '6', so the pointer can drag.
   */
  boolean buttonHeld = false;
  /**
   * finished ends the worker loop and makes handleCommand ignore commands; desktopReady is set
   * once the remote size is known and gates the worker's refresh and update steps.
   */
  public boolean finished = false, desktopReady = false;
  /**
   * The worker refreshes the offscreen image at most once a second unless a crop is pending.
   */
  private long lastFrameTime = 0;
  /**
   * First-in first-out queue of Region events, touched only inside the synchronized queueEvent.
   */
  private Vector eventQueue;
  /**
   * pointerImage is the latest server pointer image; offscreenImage holds the composed desktop;
   * screenCopy only aliases pointerImage while painting.
   */
  private Image pointerImage = null, offscreenImage = null, screenCopy = null;
  /**
   * Overlay image drawn centred into the offscreen image by refreshFrame once handleKey has loaded
   * it.
   */
  private Object cursorImage = null;
  private KeySequence keySequence = null;
  private Displayable currentDisplayable = null;
  private Main mainApp = null;
  private MainMenuController settings = null;
  /**
   * Each of these is null while its command is not shown; they are created and removed as zoom and
   * mode change.
   */
  private Command scrollCommand, keyboardCommand, zoomInCommand = null, zoomOutCommand = null;
  /**
   * Text kept between visits to the keyboard text box, so it reopens with what was typed.
   */
  private String inputText = "";
  /**
   * cropChanged marks a new area waiting for refreshFrame, and handleKey drops keys while it is
   * set; helpVisible shows the help image instead of the pointer; updateNeeded makes the worker
   * request a full update on its next pass.
   */
  private boolean cropChanged = false, helpVisible = false, updateNeeded = false;
  /**
   * cropX/cropY are the top-left of the pending area in rotated remote pixels;
   * updateWidth/updateHeight are the size of the area requested from the server.
   */
  public int cropX, cropY, updateWidth, updateHeight, enterKey;
  /**
   * historyVisible shows the special-keys bar along the bottom edge; shiftLatch upper-cases the
   * next direct-mode character; titleVisible shows the remote name for five seconds after start.
   */
  public boolean historyVisible = false, shiftLatch = false, hasSystemCommands, titleVisible = false;
  private Font fontNormal, fontBold, fontItalic;
  /**
   * Modifiers such as "#Ctrl#Alt" waiting to be prefixed to the next key sent; paintFrame shows
   * them as "Ctrl+Alt+".
   */
  private String pendingKeys = "";
  public String titleText;
  private int fontHeight;
  private Command directInputCommand = null;
  /**
   * Labels currently in the bar: special keys on page 0, function keys on page 1.
   */
  private Vector historyItems;
  private int historyPage;
  /**
   * historyOffset is the index of the first item drawn and historySelection the selected item
   * counted from it; paintFrame wraps both into range.
   */
  public int historySelection, historyOffset;
  private int historyMode = 0, cancelKey;
  /**
   * The worker hides the bar three seconds after this time, which each key in the bar renews.
   */
  private long historyTouchTime = 0;
  /**
   * Two user-assigned key codes read from settings: index 0 sends Enter and index 1 Backspace; 0
   * means unassigned.
   */
  int[] specialKeyCodes = new int[2];
  /**
   * Created on the first pointer event, or in the constructor when the stored flag says a stylus
   * was used before.
   */
  private TouchKeyboard touchKeyboard = null;
  private final String stylusKey = "STYLUS";
  /**
   * Set to 1 by pressKey so a synthesized key skips the keypad-only handling at the top of
   * handleKey; handleKey sets it back to 0 once past that part.
   */
  private int suppressKey = 0;
  /**
   * View mode to restore when direct key input is turned off.
   */
  private int savedScreenMode = 0;
  private int lastGameAction;
  /**
   * Bar labels that change state instead of sending a key: indexes 0 and 1 toggle direct input, 2
   * to 4 add a modifier and 5 opens the function keys. handleKey matches them by reference against
   * specialLabels; equal string literals are the same interned object, so the match holds.
   */
  public String[] modifierLabels = new String[]
  {
    "Direct ON",
    "Direct OFF",
    "Ctrl",
    "Alt",
    "Shift",
    "F 1-12",
  };
  /**
   * Page-0 contents of the bar; handleKey removes one of the first two so only the toggle that
   * applies is shown. Labels not in modifierLabels are sent as "#" plus the label. With 15 items
   * after removal, paintFrame draws item 0 in bold and items 11 to 13 (Ctrl, Alt, Shift) in
   * italics.
   */
  public String[] specialLabels = new String[]
  {
    "Direct ON",
    "Direct OFF",
    "#",
    "Enter",
    "Esc",
    "Tab",
    "PgUp",
    "PgDown",
    "Home",
    "End",
    "Del",
    "BS",
    "Ctrl",
    "Alt",
    "Shift",
    "F 1-12",
  };
  /**
   * Set to 0 once handleKey has run its overlay step, so that step runs only once.
   */
  protected int lastFrameState = 4096;
  /**
   * Set to 0 by showScreen(0) when settings.licensed is false; handleKey's overlay step runs only
   * while it is 0.
   */
  protected int frameTimeout = 8192;
  protected final int keyMaskFull = 1 << 14;
  protected final int keyMaskNone = 1 << 15;
  protected final int keyMaskBase = 0 << 14;
  protected final int keyMaskHigh = keyMaskFull | keyMaskNone;
  protected final int keyMaskAny = -1;
  protected final int keyMaskZero = 0;
  protected final int stateIdle = 4 - 3;
  protected final int stateBusy = 8 - 4;
  /**
   * Milliseconds after frameRequestTime before handleKey's overlay step may run; showScreen(0)
   * recomputes it.
   */
  protected int frameDelayMs = 24304;
  protected final int keyMaskSpecial = 1 << (15 - 0);
  protected final int keyActionCount = 8 - 4;
  protected final int stateLast = 4 - 1;
  protected final int stateDone = 5 - 3;
  protected final int stateFirst = 7 - 6;
  protected final int stateNone = 8 - stateIdle * 8;

  /**
   * With a null Main the constructor returns after storing the arguments, before starting the
   * worker, loading fonts or adding commands. Command priorities double as identifiers that
   * handleCommand reads: 4 mouse, 10 keyboard, 13 shortcut list, 15 direct input, 20 disconnect,
   * 40 help.
   */
  public ScreenCanvas(Main mainApp, MainMenuController menu, int cancelKey, int enterKey, int rotation, boolean hasSystemCommands)
  {
    super(cancelKey, enterKey, rotation, hasSystemCommands);
    this.mainApp = mainApp;
    this.settings = menu;
    this.enterKey = enterKey;
    this.rotation = rotation;
    this.cancelKey = cancelKey;
    this.hasSystemCommands = hasSystemCommands;

    if (mainApp == null)
    {
      return;
    }
    // The worker starts before the fonts and commands exist; it does no framebuffer work until
    // paintFrame sets desktopReady.
    keySequence = new KeySequence();
    eventQueue = new Vector();
    workerThread = new Thread(this);
    workerThread.start();
    fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontItalic = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    fontHeight = fontNormal.getHeight();
    createCommand(this, MainMenuController.MOUSE_KEY, Command.ITEM, 4);
    keyboardCommand = createCommand(this, MainMenuController.KEYBOARD_KEY, Command.ITEM, 10);
    createCommand(this, "SendSC", Command.ITEM, 13);
    directInputCommand = createCommand(this, MainMenuController.SEND_KEY_CMD, Command.ITEM, 15);
    createCommand(this, MainMenuController.DISCONNECT_KEY, Command.ITEM, 20);
    if (Main.client != null && getHeight() < Main.client.desktopHeight && getWidth() < Main.client.desktopWidth)
    {
      updateSoftKeys();
    }
    createCommand(this, MainMenuController.HELP_KEY, Command.ITEM, 40);
    // touch panel, if it was used before
    if (menu.settingsStore.getBoolean(stylusKey))
    {
      touchKeyboard = new TouchKeyboard(menu, this);
      touchKeyboard.awaitingFirstRelease = false;
    }
    // Both assigned keys are read under KEYS_PREFIX followed by their index.
    for (byte i = 0; i < specialKeyCodes.length; i++)
    {
      specialKeyCodes[i] = menu.settingsStore.getInt(MainMenuController.KEYS_PREFIX + i);
    }
    // Makes this canvas the current display and records it as screen 0.
    showScreen(0);
  }

  /**
   * Serves both ends of the queue: a non-null event is appended and null returned; null removes
   * and returns the oldest event, or null when the queue is empty. The worker calls it with null
   * until it gets null, every other caller appends.
   */
  public synchronized Region queueEvent(Region event)
  {
    Region queued = null;
    // register event
    if (event != null)
    {
      eventQueue.addElement(event);
    } // next in queue
    else if (eventQueue.size() > 0)
    {
      queued = (Region) eventQueue.elementAt(0);
      eventQueue.removeElementAt(0);
    }
    return queued;
  }

  /**
   * Type codes: 0 command, 1 paint, 2 key, 3 to 5 pointer press, drag and release. Being
   * synchronized, one callback's state changes finish before the next callback or paint starts.
   */
  public synchronized void dispatchEvent(int type, Command command, Displayable displayable, Graphics graphics, int value1, int value2)
  {
    if (type == 0 /*COMMAND*/)
    {
      handleCommand(command, displayable);
    }
    if (type == 1 /*PAINT*/)
    {
      paintFrame(graphics);
    }
    if (type == 2 /*KEY*/)
    {
      handleKey(value1);
    }
    // Pointer types 3 to 5 are ignored when phoneVendor is 2. The first pointer event creates the
    // touch panel and stores a flag, so later sessions create it already in the constructor.
    if (type >= 3 && type < 6 /*POINTER*/ && MainMenuController.phoneVendor != 2)
    {
      // Creating the panel and storing stylusKey makes later sessions create it in the
      // constructor.
      if (touchKeyboard == null)
      {
        touchKeyboard = new TouchKeyboard(settings, this);
        settings.settingsStore.putBoolean(stylusKey, true);
      }
      touchKeyboard.handlePointer(type, value1, value2);
    }
  }

  // ***********************       frame processing ***********************
  public void refreshFrame()
  {
    if (zoomMode < 0)
    {
      return; // unassigned
    }
    try
    {
      // The rectangle comes as left, top, right, bottom in server coordinates, or null when
      // nothing is reported.
      int[] region = fetchRemoteRect();
      // crop
      if (cropChanged)
      {
        // At zoom 1 and 2 the crop is rounded down to even coordinates, e.g. 37 becomes 36.
        if (zoomLevel != 0)
        {
          cropX /= 2;
          cropX *= 2; // even
          cropY /= 2;
          cropY *= 2; // even
        }
        // Copies the full screen from the new origin before adopting it, so viewX/viewY and the
        // image change together.
        copyRegion(0, 0, screenWidth, screenHeight, cropX, cropY, zoomLevel);
        viewX = cropX;
        viewY = cropY;
        zoomMode = zoomLevel; // assign zoom
        updateSoftKeys();
        // At zoom 0 the whole desktop is requested; otherwise the area under the screen, e.g.
        // 240x320 at zoom 2 gives 480x640.
        if (zoomMode == 0)
        {
          updateWidth = remoteWidth;
          updateHeight = remoteHeight;
        } else
        {
          updateWidth = screenWidth * zoomMode;
          updateHeight = screenHeight * zoomMode;
        }
        cropChanged = false; // done
        repaint();
      } // changed region
      else if (region != null && screenWidth != 0)
      {
        // Converts the server rectangle into the clockwise-rotated frame, where remoteWidth is the
        // server height: (10,20)-(50,60) with remoteWidth 480 becomes (420,10)-(460,50).
        if (rotation == 1)
        {
          int tmp = region[3];
          region[3] = region[2];
          region[2] = remoteWidth - region[1];
          region[1] = region[0];
          region[0] = remoteWidth - tmp;
        }
        // Counter-clockwise case, where remoteHeight is the server width: (10,20)-(50,60) with
        // remoteHeight 640 becomes (20,590)-(60,630).
        if (rotation == 2)
        {
          int tmp = region[0];
          region[0] = region[1];
          region[1] = remoteHeight - region[2];
          region[2] = region[3];
          region[3] = remoteHeight - tmp;
        }
        // Offset and size of the change relative to the shown area, still in remote pixels.
        int dx = region[0] - viewX;
        int dy = region[1] - viewY;
        int dw = region[2] - region[0];
        int dh = region[3] - region[1];
        // scale
        if (zoomMode == 0)
        {
          // Scales to screen pixels and widens by one pixel before and three after to cover
          // rounding, then clips to the screen. With a 1024-wide remote and 240-wide screen, dx
          // 100 gives 23-1=22 and dw 50 gives 11+3=14.
          dx = dx * screenWidth / remoteWidth - 1;
          dy = dy * screenHeight / remoteHeight - 1;
          if (dx < 0)
          {
            dx = 0;
          }
          if (dy < 0)
          {
            dy = 0;
          }
          dw = dw * screenWidth / remoteWidth + 1 + 2;
          dh = dh * screenHeight / remoteHeight + 1 + 2;
          if (dx + dw > screenWidth)
          {
            dw = screenWidth - dx;
          }
          if (dy + dh > screenHeight)
          {
            dh = screenHeight - dy;
          }
        } // zoom
        else
        {
          // even
          if (zoomMode == 2)
          {
            // dx/dy stay in remote pixels here; at zoom 2 they are made even and the rectangle is
            // clipped to the twice-screen area before halving.
            dx = dx / 2 * 2;
            dy = dy / 2 * 2;
          } // boundary
          if (dx < 0)
          {
            dw += dx;
            dx = 0;
          }
          if (dx + dw > screenWidth * zoomMode)
          {
            dw = screenWidth * zoomMode - dx;
          } // boundary
          if (dy < 0)
          {
            dh += dy;
            dy = 0;
          }
          if (dy + dh > screenHeight * zoomMode)
          {
            dh = screenHeight * zoomMode - dy;
          } // scale
          if (zoomMode == 2)
          {
            // Halves the size into screen pixels and adds two to cover the even rounding, then
            // clips again so the copy stays inside the screen.
            dw /= 2;
            dh /= 2;
            dw += 2; // extra for even
            dh += 2;
            if (dx + dw * zoomMode > screenWidth * zoomMode)
            {
              dw = (screenWidth * zoomMode - dx) / 2;
            }
            if (dy + dh * zoomMode > screenHeight * zoomMode)
            {
              dh = (screenHeight * zoomMode - dy) / 2;
            }
          }
        }
        // Rectangles that clipped to nothing, e.g. a change wholly outside the shown area, are
        // skipped.
        if (dw > 0 && dh > 0)
        {
          copyRegion(dx, dy, dw, dh, viewX, viewY, zoomMode);
          repaint();
        }
      }
      // cursorImage is set only by handleKey's overlay step.
      if (cursorImage != null)
      {
        drawImage(offscreenImage.getGraphics(), (Image) cursorImage, (displayWidth - cursorWidth) / 2, (displayHeight - cursorHeight) / 2);
      }
    } catch (Exception e)
    {
      Utils.logError("ds", e);
    }
  }

  /**
   * Copies a rectangle of the remote image into offscreenImage through rowBuffer, one block of
   * pageHeight rows at a time. x and y are offsets from the origin x2,y2 in remote pixels; at zoom
   * 2 source rows advance two per screen row and the destination position is halved. Nothing
   * happens before the offscreen image and remote size exist, and errors are only logged.
   */
  public void copyRegion(int x, int y, int regionWidth, int regionHeight, int x2, int y2, int zoomMode)
  {
    try
    {
      if (offscreenImage == null || remoteWidth == 0)
      {
        return;
      }

      if (rowBuffer == null)
      {
        // Grows the buffer in steps of screenWidth+1 until it holds at least 2500 pixels; for
        // screenWidth 240 that gives 2650 pixels and pageHeight 11.
        int size;
        // whole rows that fit into about 2500 pixels
        for (size = screenWidth; size < 50 * 50; size += screenWidth + 1)
        {
        }
        pageHeight = size / screenWidth;
        rowBuffer = new int[size];
      }

      // Clamps the block to the remote size so it never reads past the framebuffer or rowBuffer's
      // planned rows.
      if (regionWidth > remoteWidth)
      {
        regionWidth = remoteWidth;
      }

      if (regionHeight > remoteHeight)
      {
        regionHeight = remoteHeight;
      }

      Graphics g = offscreenImage.getGraphics();
      // copy in blocks of rows
      for (int segment = 0; segment < regionHeight; segment += pageHeight)
      {
        // The last block is shorter: for regionHeight 30 and pageHeight 11, blocks of 11, 11 and 8
        // rows are copied. The result of readPixels is not checked.
        readPixels(rowBuffer, x2 + x, y2 + y + segment * (zoomMode == 2 ? 2 : 1), regionWidth, segment + pageHeight <= regionHeight ? pageHeight : regionHeight - segment, zoomMode);
        g.drawRGB(rowBuffer, 0, regionWidth, x / (zoomMode == 2 ? 2 : 1), y / (zoomMode == 2 ? 2 : 1) + segment, regionWidth, segment + pageHeight <= regionHeight ? pageHeight : regionHeight - segment, false);
      }
    } catch (Exception e)
    {
      Utils.logError("dj", e);
    }
  }

  // ***********************       drawing ***********************
  protected void paint(Graphics graphics)
  {
    dispatchEvent(1 /*PAINT*/, null, null, graphics, 0, 0);
    // mark position
    if (debugFlag)
    {
      // When debugFlag is set, marks debugX/debugY with a 7x7 black square holding a 3x3 white
      // centre.
      graphics.setColor(0);
      graphics.fillRect(debugX, debugY, 7, 7);
      graphics.setColor(16777215);
      graphics.fillRect(debugX + 2, debugY + 2, 3, 3);
    }
  }

  /**
   * Builds each frame: first-time setup of sizes and offscreen image, learning the remote size,
   * then the desktop and overlays in a fixed order (direct-mode icon, title, modifiers, bar, help
   * or pointer or zoom rectangle, touch panel, soft keys). Later items are drawn over earlier
   * ones. Any exception ends the frame silently.
   */
  protected void paintFrame(Graphics graphics)
  {
    try
    {
      // Switching to full screen changes the canvas size, so this frame is dropped and another
      // requested.
      if (Main.fullScreenRequested)
      {
        setFullScreenMode(true);
        Main.fullScreenRequested = false;
        repaint();
        return;
      }
      if (screenWidth == 0)
      {
        // Runs on the first paint and after a resize: sizes come from the canvas, and the
        // offscreen image starts black with a waiting message.
        super.paint(graphics);
        int width = getWidth();
        displayWidth = width;
        screenWidth = width;
        clipWidth = width;
        int height = getHeight();
        displayHeight = height;
        screenHeight = height;
        clipHeight = height;
        offscreenImage = Image.createImage(clipWidth, clipHeight);
        Graphics offscreen = offscreenImage.getGraphics();
        offscreen.setColor(0);
        offscreen.fillRect(0, 0, clipWidth, clipHeight);
        try
        {
          // waiting text, split into two lines at the first space
          String text = settings.strings.get(MainMenuController.PLEASE_WAIT_KEY);
          // A message of two words is drawn as two centred lines on a white panel; one without a
          // space is not drawn. The centre uses the rotated area, so width and height swap when
          // rotated.
          if (text.indexOf(" ") != -1)
          {
            String line1 = text.substring(0, text.indexOf(" "));
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            offscreen.setFont(font);
            String line2 = text.substring(line1.length() + 1);
            offscreen.setColor(16777215);
            int areaWidth = clipWidth;
            int areaHeight = clipHeight;
            if (rotation != 0)
            {
              areaWidth = clipHeight;
              areaHeight = clipWidth;
            }
            int textWidth = font.stringWidth(line1);
            if (textWidth < font.stringWidth(line2))
            {
              textWidth = font.stringWidth(line2);
            }
            fillPanel(offscreen, (areaWidth - textWidth) / 2 - 5, (areaHeight - font.getHeight()) / 2 - 5, textWidth + 10,
                font.getHeight() * 2 + 10);
            offscreen.setColor(0);
            drawText(offscreen, line1, areaWidth / 2, (areaHeight - font.getHeight()) / 2);
            drawText(offscreen, line2, areaWidth / 2, (areaHeight + font.getHeight()) / 2);
          }
        } catch (Exception e)
        {
        }
      }
      // Runs until the framebuffer has pixels; then the remote size is known and zoom 0 (whole
      // desktop) is set up.
      if (remoteWidth == 0)
      {
        try
        {
          if (Main.client.framebuffer.pixels != null)
          {
            remoteWidth = Main.client.framebuffer.width;
            remoteHeight = Main.client.framebuffer.height;
            // In the rotated frame the remote width is the server height, and overlays use the
            // canvas swapped.
            if (rotation != 0)
            {
              remoteWidth = remoteHeight;
              remoteHeight = Main.client.framebuffer.width;
              displayWidth = clipHeight;
              displayHeight = clipWidth;
            }
            if (screenWidth > remoteWidth)
            {
              screenWidth = remoteWidth;
            }
            if (screenHeight > remoteHeight)
            {
              screenHeight = remoteHeight;
            }
            // A zoom-in command is offered only when the desktop is larger than the screen.
            if ((screenWidth < remoteWidth || screenHeight < remoteHeight) && zoomInCommand == null)
            {
              zoomInCommand = createCommand(this, settings.ZOOM_IN_KEY, Command.ITEM, 8);
            }
            zoomLevel = 0;
            zoomMode = 0;
            updateSoftKeys();
            updateWidth = remoteWidth;
            updateHeight = remoteHeight;
            // The requested area never exceeds the desktop size the client reports.
            if (updateWidth > Main.client.desktopWidth)
            {
              updateWidth = Main.client.desktopWidth;
            }
            if (updateHeight > Main.client.desktopHeight)
            {
              updateHeight = Main.client.desktopHeight;
            }
            viewX = (remoteWidth - screenWidth) / 2;
            viewY = (remoteHeight - screenWidth) / 2;
            viewX = 0;
            viewY = 0;
            if (viewX < 0)
            {
              viewX = 0;
            }
            if (viewY < 0)
            {
              viewY = 0;
            }
            // Forces a full update on the worker's next pass and puts the pointer at the screen
            // centre.
            updateNeeded = true;
            cursorX = screenWidth / 2;
            cursorY = screenHeight / 2;
            // The framebuffer scales its output to the screen area.
            Main.client.framebuffer.outWidth = screenWidth;
            Main.client.framebuffer.outHeight = screenHeight;
            // the scaling tables are built again for this size
            Main.client.framebuffer.xStart = null;
            desktopReady = true;
          }
        } catch (Exception e)
        {
          remoteWidth = 0;
        }
      }
      // canvas size changed: the row buffer is sized for the old width
      if (clipWidth != getWidth() || clipHeight != getHeight())
      {
        // Clearing these makes the next paint redo the setup and resize the row buffer.
        screenWidth = 0;
        remoteWidth = 0;
        rowBuffer = null;
        repaint();
        return;
      }
      if (offscreenImage != null)
      {
        graphics.drawImage(offscreenImage, 0, 0, 0);
      }
      if (viewMode == 3)
      {
        drawImage(graphics, Utils.getStyledImage(2, rotation), 20, 5);
      }
      if (titleVisible)
      {
        graphics.setFont(fontNormal);
        graphics.setColor(16777215);
        int boxWidth = fontNormal.stringWidth(titleText) + 6;
        int boxX = (displayWidth - boxWidth) / 2;
        if (boxX < 0)
        {
          boxX = 0;
        }
        fillPanel(graphics, boxX, 0, boxWidth, fontHeight + 4);
        graphics.setColor(0);
        drawText(graphics, titleText, displayWidth / 2, 3);
        drawFrame(graphics, boxX, 0, boxWidth, fontHeight + 4);
      }
      // pending modifiers
      if (pendingKeys.length() > 0)
      {
        // Drops the leading '#' and turns the rest into "+"-joined text, e.g. "#Ctrl#Alt" becomes
        // "Ctrl+Alt+".
        graphics.setFont(fontNormal);
        String keys = pendingKeys.substring(1);
        String label = keys.replace('#', '+') + '+';
        graphics.setColor(16777215);
        int boxWidth = fontNormal.stringWidth(label) + 6;
        fillPanel(graphics, (displayWidth - boxWidth) / 2, 0, boxWidth, fontHeight + 4);
        graphics.setColor(0);
        drawText(graphics, label, displayWidth / 2, 3);
        drawFrame(graphics, (displayWidth - boxWidth) / 2, 0, boxWidth, fontHeight + 4);
      }
      // special keys menu along the bottom edge
      if (historyVisible)
      {
        // Before drawing, the bar scrolls so the selected item fits: the loop measures items from
        // the selection backwards until the width is used up. If they overflow, the offset moves
        // forward and the selection is reduced by the same amount.
        graphics.setFont(fontNormal);
        int top = displayHeight - fontHeight - 4;
        int count = 0;
        if (historySelection > 0)
        {
          // Moving past the last shown item advances the offset by one (wrapping) and keeps the
          // selection on the last item.
          if (historySelection >= historyItems.size())
          {
            historyOffset++;
            if (historyOffset >= historyItems.size())
            {
              historyOffset = 0;
            }
            historySelection = historyItems.size() - 1;
          }
          int right = 1;
          int index = historyOffset + historySelection;
          if (index >= historyItems.size())
          {
            index -= historyItems.size();
          }
          // scroll so that the selection stays visible
          do
          {
            String item = (String) historyItems.elementAt(index);
            if (historyPage == 0)
            {
              if (historyMode != 0)
              {
                right += fontBold.stringWidth(item);
              } else if (index == 0)
              {
                right += fontBold.stringWidth(item);
              } else if (index >= historyItems.size() - 4 && index < historyItems.size() - 1)
              {
                right += fontItalic.stringWidth(item);
              } else
              {
                right += fontNormal.stringWidth(item);
              }
            }
            if (historyPage == 1)
            {
              right += fontNormal.stringWidth(item);
            }
            right += 6;
            count++;
            if (--index == -1)
            {
              index = historyItems.size() - 1;
            }
          } while (right < displayWidth && count - 1 != historySelection && count < historyItems.size());
          // E.g. selection 6 overflowing after five measured items gives count 3, so the offset
          // advances by 3 and the selection becomes 3.
          if (right >= displayWidth)
          {
            count -= 2;
            historyOffset += historySelection - count;
            if (historyOffset >= historyItems.size())
            {
              historyOffset -= historyItems.size();
            }
            historySelection -= historySelection - count;
          }
        }
        // Moving before the first item shifts the offset back and wraps: with 15 items, offset 0
        // and selection -1 give offset 14 and selection 0, bringing the last item to the front.
        if (historySelection < 0)
        {
          historyOffset += historySelection;
          if (historyOffset < 0)
          {
            historyOffset = historyItems.size() + historyOffset;
          }
          historySelection = 0;
        }
        // Draws items from historyOffset, wrapping, until the width or the item count runs out;
        // the selected item is inverted. Each drawn panel is also registered with the touch panel
        // in drawing order, after initRegions.
        int itemIndex = historyOffset;
        int left = 1;
        int drawn = 0;
        graphics.setFont(fontNormal);
        if (touchKeyboard != null)
        {
          touchKeyboard.initRegions();
        }
        do
        {
          if (historyPage == 0)
          {
            if (historyMode != 0)
            {
              graphics.setFont(fontBold);
            } else if (itemIndex == 0)
            {
              graphics.setFont(fontBold);
            } else if (itemIndex >= historyItems.size() - 4 && itemIndex < historyItems.size() - 1)
            {
              graphics.setFont(fontItalic);
            }
          }
          String label = (String) historyItems.elementAt(itemIndex);
          int labelWidth = graphics.getFont().stringWidth(label);
          if (drawn == historySelection)
          {
            graphics.setColor(0);
          } else
          {
            graphics.setColor(16777215);
          }
          fillPanel(graphics, left, top, labelWidth + 6, displayHeight - top);
          if (touchKeyboard != null)
          {
            touchKeyboard.addRegion(left, top, labelWidth + 6, displayHeight - top);
          }
          if (drawn == historySelection)
          {
            graphics.setColor(16777215);
          } else
          {
            graphics.setColor(0);
          }
          drawText(graphics, label, left + 2 + labelWidth / 2, top + 3);
          graphics.setColor(0);
          // Bold and italic are used for single items only, so the font is set back to normal
          // after them.
          if (itemIndex == 0)
          {
            graphics.setFont(fontNormal);
          }
          if (itemIndex >= historyItems.size() - 4 && itemIndex < historyItems.size() - 1)
          {
            graphics.setFont(fontNormal);
          }
          drawLine(graphics, left - 1, top, left - 1, displayHeight);
          left += labelWidth + 6;
          itemIndex++;
          if (itemIndex >= historyItems.size())
          {
            itemIndex = 0;
          }
          drawn++;
        } while (left < displayWidth && drawn < historyItems.size());
        // Closes the bar with its right edge and top and bottom lines.
        graphics.setColor(0);
        drawLine(graphics, left, top, left, displayHeight);
        drawLine(graphics, 0, top, left, top);
        drawLine(graphics, 0, displayHeight - 1, left, displayHeight - 1);
      }
      if (helpVisible)
      {
        drawImage(graphics, Utils.getStyledImage(6, rotation), 20, 5);
      } else
      {
        // touchCursorShown hides the pointer image; it is drawn so its hot spot sits on the cursor
        // position.
        if (viewMode == 0)
        {
          screenCopy = pointerImage;
          if (screenCopy != null && !touchCursorShown)
          {
            graphics.drawImage(screenCopy, cursorX - cursorOffsetX, cursorY - cursorOffsetY, 0);
          }
        }
        if (viewMode == 1)
        {
          drawImage(graphics, Utils.getStyledImage(0, rotation), 20, 5);
        }
        if (viewMode == 2)
        {
          // The rectangle is drawn black with a white inner line so it shows on any background.
          graphics.setColor(0);
          graphics.drawRect(cursorX, cursorY, zoomRectWidth, zoomRectHeight);
          graphics.setColor(16777215);
          graphics.drawRect(cursorX + 1, cursorY + 1, zoomRectWidth - 2, zoomRectHeight - 2);
        }
      }
      if (touchKeyboard != null && viewMode != 3)
      {
        touchKeyboard.paint(graphics);
      }
      // The special keys menu takes the place of the soft-key bar, and the soft key closes it.
      if (hasSystemCommands && !historyVisible)
      {
        super.paint(graphics);
      }
    } catch (Exception e)
    {
    }
  }

  /**
   * Ids: 0 this canvas, 1 keyboard text box, 2 help, 3 mouse actions, 4 special keys, 5 function
   * keys, 6 confirmation, 7 disconnect, 8 shortcut editor. Commands are added with priorities that
   * handleCommand reads for the screen id recorded at the end.
   */
  public void showScreen(int screenId)
  {
    try
    {
      if (screenId == 0)
      {
        inputText = ""; // mouse
        currentDisplayable = this;
        repaint();
      } // keys
      if (screenId == 1)
      {
        // The text box starts with inputText and leaves room for 1024 more characters.
        currentDisplayable = new TextBox(settings.strings.get(MainMenuController.KEYBOARD_KEY), inputText, inputText.length() + 1024, TextField.ANY);
        Utils.createCommand(currentDisplayable, settings.SEND_KEY, Command.ITEM, 2);
        Utils.createCommand(currentDisplayable, settings.BACK_KEY, Command.BACK, 10);
        Utils.createCommand(currentDisplayable, settings.INSERT_KEY_KEY, Command.ITEM, 20);
        Utils.createCommand(currentDisplayable, "GetClip", Command.ITEM, 35);
        Utils.createCommand(currentDisplayable, "SetClip", Command.ITEM, 36);
        Utils.createCommand(currentDisplayable, settings.CLEAR_KEY, Command.ITEM, 40);
      } // help
      if (screenId == 2)
      {
        currentDisplayable = new Form(settings.strings.get(MainMenuController.HELP_KEY));
        String info = Utils.loadText("d");
        if (info.length() > 0)
        {
          ((Form) currentDisplayable).append(new StringItem("", info));
        }
        // On vendor 2 help is shown as a text box instead of a form.
        if (settings.phoneVendor == 2)
        {
          currentDisplayable = new TextBox(settings.strings.get(MainMenuController.HELP_KEY), info, 4096, TextField.ANY);
        }
        Utils.createCommand(currentDisplayable, settings.BACK_KEY, Command.BACK, 10);
      } // mouse commands
      if (screenId == 3)
      {
        // With system soft keys the mouse actions become canvas commands with priorities 100 to
        // 103 and Back as 104. The method returns before recording an id, so handleCommand still
        // reads them as screen 0.
        if (hasSystemCommands)
        {
          handleKey('5');
          clearCommands();
          int i;
          for (i = 0; i < 4; i++)
          {
            createCommand(this, settings.strings.get("M" + i), Command.ITEM, 100 + i);
          }
          createCommand(this, settings.BACK_KEY, Command.OK, 100 + i);
          return;
        }
        currentDisplayable = new List(settings.strings.get(MainMenuController.MOUSE_KEY), List.IMPLICIT);
        for (int i = 0; i < 4; i++)
        {
          ((List) currentDisplayable).append(settings.strings.get("M" + i), null);
        }
        Utils.createCommand(currentDisplayable, settings.CANCEL_KEY, Command.CANCEL, 10);
      }
      if (screenId == 4)
      {
        // Lists keyLabels from index 1; handleCommand adds one to the selection to match.
        currentDisplayable = new List(settings.strings.get(MainMenuController.KEYS_PREFIX), List.IMPLICIT);
        for (int i = 1; i < TouchKeyboard.keyLabels.length; i++)
        {
          ((List) currentDisplayable).append(settings.shortcutEditor.mapModifierName(TouchKeyboard.keyLabels[i]), null);
        }
        Utils.createCommand(currentDisplayable, settings.CANCEL_KEY, Command.CANCEL, 10);
      } // function keys
      if (screenId == 5)
      {
        currentDisplayable = new List(settings.strings.get(MainMenuController.KEYS_PREFIX), List.IMPLICIT);
        // Entries F 1 to F 12; the selected index 0 to 11 identifies the key.
        for (int i = 1; i < 13; i++)
        {
          ((List) currentDisplayable).append("F " + i, null);
        }
        Utils.createCommand(currentDisplayable, settings.CANCEL_KEY, Command.CANCEL, 10);
      }
      if (screenId == 6)
      {
        currentDisplayable = new Form(settings.strings.get("SessNotClose"));
        ((Form) currentDisplayable).append(new StringItem("", settings.strings.get("DisWinSes")));
        Utils.createCommand(currentDisplayable, settings.EMPTY_ACTION_KEY, Command.OK, 6);
        Utils.createCommand(currentDisplayable, settings.CANCEL_KEY, Command.CANCEL, 10);
      }
      if (screenId == 7)
      {
        currentDisplayable = new Form(settings.strings.get(MainMenuController.DISCONNECT_KEY));
        ((Form) currentDisplayable).append(new StringItem("", settings.strings.get(MainMenuController.PLEASE_WAIT_KEY) + MainMenuController.ELLIPSIS));
        finished = true;
        // Marks the canvas finished first, so the worker loop and later commands stop before the
        // client disconnects (below, once this screen is shown: the address book that the end of
        // the session shows must come after it).
      }
      if (screenId == 8)
      {
        settings.shortcutEditor.openedFromRemoteScreen = true;
        settings.shortcutEditor.showScreen(ShortcutEditor.MODE_LIST);
        return; // handled
      }
      if (screenId == 0)
      {
        // While frameTimeout is above 255, sets it to 0 when settings.licensed is false and
        // recomputes frameDelayMs: from 24304 the thousands give 24*3=72, plus twice the clock's
        // low four bits (0 to 30), times 1000, i.e. 72000 to 102000.
        if (frameTimeout > 255)
        {
          byte[] name = new byte[]
          {
            114
          };
          new String(name);
          if (!settings.licensed)
          {
            frameTimeout = 0;
          }
          frameDelayMs = (int) (frameDelayMs / 1000 * 3 + (byte) (System.currentTimeMillis() & 0x0f) * 2) * 1000;
        }
      }
      // The id is recorded only when a screen was built, so screen 8 and the soft-key mouse
      // actions keep the previous id.
      if (currentDisplayable != null)
      {
        lastScreenId = screenId;
        Main.show(currentDisplayable);
        currentDisplayable.setCommandListener(this);
      }
      // Disconnects only after screen 7 is shown, as the comment above explains.
      if (screenId == 7)
      {
        Main.client.disconnect();
      }
    } catch (Exception e)
    {
      // The log tag carries the screen id.
      Utils.logError("db" + screenId, e);
    }
  }

  /**
   * Commands go through dispatchEvent so they do not interleave with paint or key handling.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    dispatchEvent(0 /*COMMAND*/, command, displayable, null, 0, 0);
  }

  /**
   * Reads the command's priority for the screen given by lastScreenId and mostly maps it to a
   * keypad key through pressKey, so soft keys and keypad share one path. Commands are ignored once
   * finished is set, and handleExitConfirmation may consume any command first. Errors are logged
   * with the screen id and priority.
   */
  public void handleCommand(Command command, Displayable displayable)
  {
    int type = -1;
    int displayId = lastScreenId;
    try
    {
      if (finished)
      {
        return;
      }
      int selected = -1;
      // For lists the selected row picks the action; it stays -1 for other screens and empty
      // lists.
      if (displayable instanceof List && ((List) displayable).size() > 0)
      {
        selected = ((List) displayable).getSelectedIndex();
      }
      type = command.getPriority();
      if (settings.handleExitConfirmation(type, this))
      {
        return;
      }
      if (displayId == 0)
      {
        // In direct key input any command first leaves that mode.
        if (viewMode == 3)
        {
          leaveDirectMode();
          if (type == 4)
          {
            viewMode = -2;
          }
          updateSoftKeys();
          return;
        }
        // Priority 4 opens the mouse-action menu in mouse mode without help, else clicks.
        if (type == 4)
        {
          if (viewMode == 0 && !helpVisible)
          {
            showScreen(3);
          } else
          {
            pressKey('1');
          }
        }
        if (type == 8)
        {
          pressKey('8');
        }
        if (type == 9)
        {
          pressKey('9');
        }
        if (type == 10)
        {
          pressKey('0');
        }
        if (type == 13)
        {
          pressKey('4');
        }
        if (type == 14)
        {
          pressKey('*');
        }
        // Priority 15 toggles direct key input, keeping the current mode to restore on the way
        // out.
        if (type == 15)
        {
          if (viewMode != 3)
          {
            savedScreenMode = viewMode;
            viewMode = 3;
          } else
          {
            leaveDirectMode();
          }
          updateSoftKeys();
          repaint();
          return;
        }
        if (type == 20)
        {
          showScreen(7);
        }
        if (type == 40)
        {
          showScreen(2);
        }
        // Soft-key mouse actions 100 to 103 map to click, double click, right click and button
        // toggle.
        if (type == 100)
        {
          pressKey('1');
        }
        if (type == 101)
        {
          pressKey('2');
        }
        if (type == 102)
        {
          pressKey('3');
        }
        if (type == 103)
        {
          pressKey('6');
        }
        if (type == 104)
        {
          handleKey('5');
        }
      }
      if (displayId == 1)
      {
        // Send: the text is kept in inputText, sent when not empty, and the canvas shown again.
        if (type == 2)
        {
          inputText = ((TextBox) displayable).getString();
          if (inputText.length() > 0)
          {
            sendText(inputText);
          }
          showScreen(0);
        }
        if (type == 10)
        {
          showScreen(0);
        }
        if (type == 20)
        {
          inputText = ((TextBox) displayable).getString();
          caretPosition = ((TextBox) displayable).getCaretPosition();
          // A caret of 0 is treated as unknown, so the insertion goes to the end.
          if (caretPosition <= 0)
          {
            caretPosition = inputText.length(); // append
          }
          // Makes the special-key list insert into inputText instead of sending.
          pendingKeyMode = 1;
          showScreen(4);
        }
        if (type == 30)
        {
          inputText = ((TextBox) displayable).getString();
          caretPosition = ((TextBox) displayable).getCaretPosition();
          if (caretPosition <= 0)
          {
            caretPosition = inputText.length(); // append
          }
          shiftPending = true;
          showScreen(8);
        }
        if (type == 35)
        {
          // GetClip reopens the text box holding the server's clipboard text, caret at the end; no
          // text gives an empty box.
          inputText = Main.client.serverCutText;
          if (inputText != null)
          {
            caretPosition = inputText.length();
          } else
          {
            inputText = "";
            caretPosition = 0;
          }
          showScreen(1);
        }
        if (type == 36)
        {
          // SetClip queues the text as a paste event for the worker.
          queueEvent(new Region(3, ((TextBox) displayable).getString()));
          showScreen(0);
        }
        if (type == 40)
        {
          ((TextBox) displayable).setString("");
          inputText = "";
          caretPosition = 0;
        }
      }
      if (displayId == 2)
      {
        showScreen(0);
      }
      if (displayId == 3)
      {
        if (hasSystemCommands)
        {
          selected = type - 1;
        }
        // Priority 10 is Cancel; any other command acts on the selected row.
        if (type != 10)
        {
          if (selected == 0)
          {
            pressKey('1');
          }
          if (selected == 1)
          {
            pressKey('2');
          }
          if (selected == 2)
          {
            pressKey('3');
          }
          if (selected == 3)
          {
            pressKey('6');
          }
        }
        showScreen(0);
      }
      if (displayId == 4)
      {
        // The list shows entries from index 1, so the selection is shifted by one. A value of -1
        // opens the function-key list and -2 sends Ctrl+Alt+Del.
        if (type != 10 && ++selected >= 0)
        {
          // E.g. list row 0 becomes selected 1 and reads keyCodes[1].
          if (selected < TouchKeyboard.keyCodes.length)
          {
            int keyValue = TouchKeyboard.keyCodes[selected];
            if (keyValue == -1)
            {
              showScreen(5);
              return; // function keys
            }
            if (pendingKeyMode == 0)
            {
              String shortKey;
              // Other values are sent as a single character carrying that key code.
              if (keyValue == -2)
              {
                shortKey = "#Ctrl+Alt+Del";
              } else
              {
                shortKey = new String(new char[]
                    {   (char) TouchKeyboard.keyCodes[selected]
                    });
              }
              sendText(shortKey);
            } else
            {
              // In insert mode the mapped label is inserted as "#Name" at the caret, or appended
              // when the caret is at or past the end.
              String prefix = '#' + settings.shortcutEditor.mapModifierName(TouchKeyboard.keyLabels[selected]);

              if (caretPosition >= 0 && caretPosition < inputText.length())
              {
                inputText = inputText.substring(0, caretPosition) + prefix + inputText.substring(caretPosition);
              } else
              {
                inputText += prefix;
              } // append
            }
          }
        }
        // Returns to where the list was opened from: the canvas when sending, the text box when
        // inserting.
        if (pendingKeyMode == 0)
        {
          showScreen(0);
        } else
        {
          showScreen(1); // restore
        }
      }
      if (displayId == 5)
      {
        // Function keys are sent as one character 202 plus the index, so F1 is 202 and F12 is 213.
        // In insert mode "#F" plus a two-digit number is inserted, e.g. row 2 gives "#F03" and row
        // 9 "#F10".
        if (type != 10 && selected >= 0 && selected < 12)
        {
          if (pendingKeyMode == 0)
          {
            sendText(new String(new char[]
                {
                    (char) (selected + 202)
                }));
          } else
          {
            selected++;
            String label = "F";
            if (selected < 10)
            {
              label += '0';
            }
            String key = '#' + label + selected;

            if (caretPosition >= 0 && caretPosition < inputText.length())
            {
              inputText = inputText.substring(0, caretPosition) + key + inputText.substring(caretPosition);
            } else
            {
              inputText += key;
            } // append
          }
        }
        if (pendingKeyMode == 0)
        {
          showScreen(0);
        } else
        {
          showScreen(1); // restore
        }
      }
      if (displayId == 6)
      {
        // OK disconnects; Cancel keeps the session.
        if (type == 6)
        {
          showScreen(7);
        }
        if (type == 10)
        {
          showScreen(0); // remain connected
        }
      }
    } catch (Exception e)
    {
      Utils.logError("dc" + displayId + ":" + type, e);
    }
  }

  /**
   * Asks the client for the changed rectangle; an exception counts as no change, which
   * refreshFrame skips.
   */
  public int[] fetchRemoteRect()
  {
    try
    {
      return Main.client.dirtyRegion(false, 0, 0, 0, 0);
    } catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Picks the framebuffer reader by rotation and zoom: zoom 1 reads unscaled, zoom 0 resamples
   * with averaging, any other zoom reads at half size. Any rotation other than 0 and 1 uses the
   * counter-clockwise readers. fitToScreen is true only at zoom 0. Returns false with no
   * framebuffer or on an exception.
   */
  public boolean readPixels(int[] data, int x, int y, int width, int height, int zoomMode)
  {
    try
    {
      if (Main.client.framebuffer == null)
      {
        return false;
      }
      fitToScreen = false;
      if (zoomMode == 0)
      {
        fitToScreen = true;
      }
      if (rotation == 0)
      {
        if (zoomMode == 1)
        {
          return Main.client.framebuffer.readUnscaled(data, x, y, width, height);
        }
        if (zoomMode == 0)
        {
          return Main.client.framebuffer.resampleAverage(data, x, y, width, height);
        }
        return Main.client.framebuffer.readHalf(data, x, y, width, height);
      }
      if (rotation == 1)
      {
        if (zoomMode == 1)
        {
          return Main.client.framebuffer.readUnscaledCw(data, x, y, width, height);
        }
        if (zoomMode == 0)
        {
          return Main.client.framebuffer.resampleAverageCw(data, x, y, width, height);
        }
        return Main.client.framebuffer.readHalfCw(data, x, y, width, height);
      }
      if (zoomMode == 1)
      {
        return Main.client.framebuffer.readUnscaledCcw(data, x, y, width, height);
      }
      if (zoomMode == 0)
      {
        return Main.client.framebuffer.resampleAverageCcw(data, x, y, width, height);
      }
      return Main.client.framebuffer.readHalfCcw(data, x, y, width, height);
    } catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Returns the previous image while the client has no new one; otherwise takes the new image and
   * its hot spot, rotates both to the screen frame and sends the cursor position again. The new
   * image is returned as taken, null included.
   */
  public Image loadPointerImage()
  {
    Image frame = null;
    try
    {
      if (Main.client == null)
      {
        return null;
      }
      if (!Main.client.cursorImageReady)
      {
        return pointerImage; // previous
      }
      frame = Main.client.takeCursorImage();
      if (frame != null)
      {
        // the hot spot the server sent with this image
        cursorOffsetX = Main.client.cursorHotX;
        cursorOffsetY = Main.client.cursorHotY;
        // rotate the image and its hot spot
        if (rotation == 1)
        {
          // Turning a quarter clockwise maps hot spot (x,y) to (width-y, x) in the turned image:
          // (5,8) in a 32x32 image becomes (24,5).
          frame = Image.createImage(frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT90);
          int flipped = cursorOffsetY;
          cursorOffsetY = cursorOffsetX;
          cursorOffsetX = frame.getWidth() - flipped;
        }
        if (rotation == 2)
        {
          // A quarter counter-clockwise maps (x,y) to (y, height-x): (5,8) in a 32x32 image
          // becomes (8,27).
          frame = Image.createImage(frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT270);
          int flipped = cursorOffsetX;
          cursorOffsetX = cursorOffsetY;
          cursorOffsetY = frame.getHeight() - flipped;
        }
        pointerWidth = frame.getWidth();
        pointerHeight = frame.getHeight();
        sendMouseEvent(-1);
        repaint();
      }
    } catch (Exception e)
    {
    }
    return frame;
  }

  /**
   * Keys go through dispatchEvent with the other callbacks.
   */
  protected void keyPressed(int keyCode)
  {
    dispatchEvent(2 /*KEY*/, null, null, null, keyCode, 0);
  }

  ////////// handle keys //////////////
  public void sendText(String text)
  {
    // Text becomes key events in stages: special-key fixes, "#BS" spelled out, shift encoding,
    // then pairs from KeySequence. Each pair is a press flag followed by a key code and is queued
    // as one KEY event; a null result sends nothing.
    String midpKeys = settings.shortcutEditor.fixSpecialKeys(text);
    // "#BS" -> "#Backspace"
    midpKeys = Utils.replaceAll(midpKeys, "#BS", "#Backspace");
    midpKeys = settings.shortcutEditor.toShiftEncoding(midpKeys);
    int[] keyEvents = keySequence.toKeyEvents(midpKeys);
    if (keyEvents == null)
    {
      return;
    }
    for (int i = 0; i < keyEvents.length; i += 2)
    {
      queueEvent(new Region(2 /*KEY*/, keyEvents[i + 1], keyEvents[i], 0));
    }
  }

  /**
   * KEY events carry the key code first and 1 or 0 for press and release; run() passes them to the
   * client in that order.
   */
  public void sendKeyEvent(int keyCode, boolean pressedDown)
  {
    queueEvent(new Region(2 /*KEY*/, keyCode, pressedDown ? 1 : 0, 0));
  }

  /**
   * A shortcut chosen in the shortcut list: inserted into the keyboard text when the list was
   * opened from there, else sent at once.
   */
  public void setShortcut(String text)
  {
    // Relies on caretPosition being within inputText, as set by command 30; the text box is not
    // reopened here.
    if (shiftPending)
    {
      inputText = inputText.substring(0, caretPosition) + text + inputText.substring(caretPosition);
    } else
    {
      sendText(text);
    }
  }

  /**
   * The centre key of the touch keyboard acts as Enter does for the mode.
   */
  public void pressCenter()
  {
    // Zooms in while a zoom-in command exists, else zooms out.
    if (viewMode == 1 || viewMode == 2)
    {
      pressKey(zoomInCommand != null ? '8' : '9');
    } else
    {
      pressKey('1');
    }
  }

  /**
   * A tap while the button is held: inside the shown desktop it moves the cursor there.
   */
  public boolean checkTap(int x, int y)
  {
    // Coordinates are screen pixels; taps outside the shown desktop return false and move nothing.
    if (x < 0 || y < 0 || x >= screenWidth || y >= screenHeight)
    {
      return false;
    }
    moveCursor(-1, x, y);
    return true;
  }

  /**
   * The key then skips the keypad-only handling at the top of handleKey, such as assigned keys,
   * the bar toggle and Enter mapping.
   */
  protected void pressKey(int keyCode)
  {
    suppressKey = 1;
    handleKey(keyCode);
  }

  /**
   * Key code 8 is tracked as held for as long as it is down; while held, handleKey turns Up and
   * Down into Left and Right.
   */
  protected void keyReleased(int keyCode)
  {
    if (keyCode == 8)
    {
      backPressed = false;
      return;
    }
  }

  /**
   * Works through the key in a fixed order: held key 8, pending crop, assigned keys, vendor keys,
   * the special-keys bar, direct input, soft-key commands and Enter mapping. Then come help, mouse
   * keys, the digit actions and finally arrows with acceleration and panning. Each stage that
   * consumes the key returns, so later stages never see it. Errors are reported with the key code.
   */
  protected void handleKey(int keyCode)
  {
    if (keyCode == 8)
    {
      backPressed = true;
      return;
    }
    try
    {
      // Keys are dropped until refreshFrame applies the pending crop, so no move is computed from
      // a viewX/viewY about to be replaced.
      if (cropChanged)
      {
        return; // skip
      }
      // user-assigned Enter and Backspace keys
      if (suppressKey == 0 && !super.inputLocked && !historyVisible)
      {
        // Assigned keys send with the pending modifiers, e.g. "#Ctrl" + "#Enter", and clear them.
        for (int i = 0; i < specialKeyCodes.length; i++)
        {
          if (specialKeyCodes[i] != 0 && specialKeyCodes[i] == keyCode)
          {
            switch (i)
            {
              case 0:
                sendText(this.pendingKeys + "#Enter");
                break;
              case 1:
                sendText(this.pendingKeys + "#Backspace");
                break;
              default:
                break;
            }
            pendingKeys = "";
            repaint();
            return; // done
          }
        }
      }
      // On vendors 1 and 2, code -8 sends Backspace and on vendor 1 code -50 sends Enter, unless
      // the code is the configured Enter or cancel key.
      if ((settings.phoneVendor == 1 || settings.phoneVendor == 2) && keyCode != enterKey && keyCode != cancelKey)
      {
        if (keyCode == -8)
        {
          sendText("#Backspace");
          return;
        }
        if (settings.phoneVendor == 1 && keyCode == -50)
        {
          sendText("#Enter");
          return;
        }
      }
      if (suppressKey == 0)
      {
        // open or close the special keys menu
        if (keyCode == '#' && !super.inputLocked)
        {
          // Opening builds page 0 from specialLabels without the toggle that does not apply: in
          // direct mode "Direct ON" is removed, otherwise "Direct OFF".
          if (!historyVisible)
          {
            historyItems = new Vector();
            for (int i = 0; i < specialLabels.length; i++)
            {
              historyItems.addElement(specialLabels[i]);
            }
            if (viewMode == 3)
            {
              historyItems.removeElementAt(0);
            } else
            {
              historyItems.removeElementAt(1);
            }
            historySelection = 0;
            historyOffset = 0;
            historyMode = 0;
            historyPage = 0;
            historyVisible = true;
            historyTouchTime = System.currentTimeMillis();
          } else
          {
            // Closing also discards pending modifiers.
            pendingKeys = ""; // reset
            historyPage = 0;
            historyMode = 0;
            historyVisible = false;
            pendingKeys = "";
            historyItems = null;
          }
          repaint();
          return; // done
        }

        if (historyVisible)
        {
          historyTouchTime = System.currentTimeMillis();
          if (keyCode == cancelKey)
          {
            // Cancel closes the bar through the '#' branch above.
            handleKey('#');
            return;
          }
          if (keyCode == '5' || keyCode == 10 || keyCode == enterKey)
          {
            // Wraps to the item's position: offset 12 and selection 5 of 15 items give index 2.
            int keyIndex = historyOffset + historySelection;
            if (keyIndex >= historyItems.size())
            {
              keyIndex -= historyItems.size();
            }
            String label = (String) historyItems.elementAt(keyIndex);
            if (historyPage == 0)
            {
              // find modifier or menu entry
              for (keyIndex = 0; keyIndex < modifierLabels.length && modifierLabels[keyIndex] != label; keyIndex++)
              {
              }
              // Indexes 0, 1 and 5 act on the bar; 2 to 4 add a modifier. A label not found among
              // the modifiers is sent with the pending modifiers.
              if (keyIndex < modifierLabels.length)
              {
                switch (keyIndex)
                {
                  case 0:
                    // direct key input on
                    savedScreenMode = viewMode;
                    viewMode = 3;
                    repaint();
                    updateSoftKeys();
                    break;
                  case 1:
                    // direct key input off
                    leaveDirectMode();
                    repaint();
                    break;
                  case 5:
                    // function keys
                    historyItems = new Vector();
                    for (int i = 0; i < 12; i++)
                    {
                      historyItems.addElement("F " + (i + 1));
                    }
                    historySelection = 0;
                    historyOffset = 0;
                    historyPage = 1;
                    repaint();
                    return;
                  default:
                    // add modifier
                    if (pendingKeys.indexOf("#" + label) == -1)
                    {
                      // Each modifier is added once, however often it is chosen.
                      pendingKeys += "#" + label;
                    }
                    break;
                }
              } else
              {
                sendText(pendingKeys + "#" + label);
                pendingKeys = "";
              }
            }
            if (historyPage == 1)
            {
              // On page 1 the index is the function-key position, so index 9 sends "#F10" and
              // index 0 "#F01".
              keyIndex++;
              sendText(pendingKeys + "#F" + (keyIndex < 10 ? "0" + keyIndex : "" + keyIndex));
              pendingKeys = "";
            }
            // Every choice except opening the function keys closes the bar, adding a modifier
            // included.
            historyPage = 0;
            historyMode = 0;
            historyVisible = false;
            historyItems = null;
            repaint();
            return;
          } else
          {
            // scroll
            int keyAction;
            // Up and Left select the previous item, Right and Down the next; paintFrame wraps
            // values that leave the range.
            try
            {
              keyAction = keyToDirection(keyCode);
            } catch (Exception e)
            {
              return;
            }
            switch (keyAction)
            {
              case UP:
                historySelection--;
                break;
              case LEFT:
                historySelection--;
                break;
              case RIGHT:
                historySelection++;
                break;
              case DOWN:
                historySelection++;
                break;
              default:
                break;
            }
            repaint();
          }
          return;
        }
        if (viewMode == 3)
        {
          // direct key input
          if (pendingKeys.length() > 0)
          {
            // The repaint is queued before the send below clears pendingKeys, so the modifier
            // label disappears on the next frame.
            repaint();
          }
          if (keyCode == cancelKey)
          {
            leaveDirectMode();
            return;
          }
          if (keyCode == enterKey)
          {
            // Enter is sent as a single byte 10.
            sendText(pendingKeys + (new String(new byte[]
                {
                    10
                })));
            pendingKeys = "";
            return;
          }
          // Codes 8 to 255 are sent as one character, upper-cased once if shiftLatch is set.
          if (keyCode > 7 && keyCode < 0x100)
          {
            String text = new String(new byte[]
                {
                    (byte) keyCode
                });
            if (shiftLatch)
            {
              text = text.toUpperCase();
            }
            shiftLatch = false;
            sendText(pendingKeys + text);
            pendingKeys = "";
            return; // handled
          }

          int action;
          // Arrows come from mapKeyCode or, failing that, the game action; only mapKeyCode results
          // have Up and Down swapped for rotation 2.
          if ((action = MainMenuController.mapKeyCode(keyCode)) == 0)
          {
            try
            {
              action = keyToDirection(keyCode);
            } catch (Exception e)
            {
              return;
            }
          } else if (rotation == 2)
          {
            switch (action)
            {
              case UP:
                action = DOWN;
                break;
              case DOWN:
                action = UP;
                break;
              default:
                break;
            }
          }
          String arrowKey = "#";
          switch (action)
          {
            case UP:
              arrowKey += "Up";
              break;
            case LEFT:
              arrowKey += "Left";
              break;
            case RIGHT:
              arrowKey += "Right";
              break;
            case DOWN:
              arrowKey += "Down";
              break;
            default:
              break;
          }

          if (arrowKey.length() > 1)
          {
            sendText(pendingKeys + arrowKey);
          }
          return;
        }

        if (hasSystemCommands)
        {
          // A key bound to a soft-key command runs that command; while input is locked, other keys
          // stop here.
          Command command = super.commandForKey(keyCode);
          if (command != null)
          {
            handleCommand(command, this);
            return;
          }
          if (super.inputLocked)
          {
            return;
          }
        }
        // Enter or code 10 clicks in mouse mode and zooms in the scroll and zoom modes, zooming
        // out when no zoom-in is offered.
        if (enterKey != 0 && (enterKey == keyCode || keyCode == 10))
        {
          if (viewMode == 0)
          {
            keyCode = '1'; // click
          }
          if (viewMode == 1 || viewMode == 2)
          {
            if (zoomInCommand != null)
            {
              keyCode = '8'; // zoom in
            } else
            {
              keyCode = '9'; // zoom out
            }
          }
        }
      }
      // From here synthesized and real keys take the same path.
      suppressKey = 0;
      if (helpVisible)
      {
        // Mouse keys and '*' close help, '*' only in scroll mode. In mouse mode viewMode becomes
        // -1, so e.g. '1' is caught by the mouse-key block below and no click is sent.
        if (keyCode == '1' || keyCode == '2' || keyCode == '3' || keyCode == '6' || keyCode == '*')
        {
          if (keyCode != '*' || viewMode == 1)
          {
            helpVisible = false;
          }
          if (viewMode == 0 && keyCode != '*')
          {
            viewMode = -1;
          }
          repaint();
          updateSoftKeys();
          if (keyCode == '*' && viewMode == 1)
          {
            return;
          }
        }
      }
      // mouse keys return to mouse mode
      if (viewMode != 0 && (keyCode == '1' || keyCode == '2' || keyCode == '3' || keyCode == '6'))
      {
        // Mouse keys leave any other mode and centre the pointer; they click only once mouse mode
        // is active.
        lastCursorX = -1; // force redraw
        viewMode = 0;
        updateSoftKeys();
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
        repaint();
        sendMouseEvent(-1);
        return;
      }
      int savedCursorX = -1;
      int savedCursorY = -1;
      boolean unhandled = false;
      switch (keyCode)
      {
        case '#':
        case '5':
        case '7':
          break;
        case '*':
          // toggle scrolling
          if (zoomMode == 0)
          {
            // Scrolling is not offered while the whole desktop is shown.
            return;
          }
          if (viewMode == 0)
          {
            viewMode = 1;
          } else
          {
            viewMode = 0;
          }
          updateSoftKeys();
          repaint();
          break;
        case '0':
          if (keyboardCommand != null)
          {
            showScreen(1); // keyboard
          }
          break;
        case '1':
          // click
          buttonHeld = false;
          // Button masks are passed to sendMouseEvent as they stand: 1 then 0 for a click, 4 then
          // 0 for a right click.
          sendMouseEvent(1);
          sendMouseEvent(0);
          break;
        case '2':
          // double click
          buttonHeld = false;
          sendMouseEvent(1);
          sendMouseEvent(0);
          sendMouseEvent(1);
          sendMouseEvent(0);
          break;
        case '3':
          // right click
          buttonHeld = false;
          sendMouseEvent(4);
          sendMouseEvent(0);
          break;
        case '4':
          shiftPending = false;
          // Opens the shortcut list with shiftPending cleared, so a chosen shortcut is sent at
          // once.
          showScreen(8);
          return;
        case '6':
          // press or release the button
          if (buttonHeld)
          {
            // Toggles the button so the pointer can drag between a press and a release.
            sendMouseEvent(0);
          } else
          {
            sendMouseEvent(1);
          }
          buttonHeld = !buttonHeld;
          break;
        case '8':
          // zoom in
          savedMode = viewMode;
          // Zoom in stops at 1:1. The search tries zoomStep 2 then 1: 2 is taken only when twice
          // the screen is still smaller than the update area in both directions, 1 when the screen
          // is smaller in either.
          if (zoomMode == 1)
          {
            return;
          }
          if (viewMode != 2)
          {
            zoomStep = 3;
            do
            {
              zoomStep--;
              if (zoomStep == 2 && screenWidth * zoomStep < updateWidth && screenHeight * zoomStep < updateHeight
                  || zoomStep == 1 && (screenWidth * zoomStep < updateWidth || screenHeight * zoomStep < updateHeight))
              {
                if (zoomMode == 0)
                {
                  // At zoom 0 the rectangle is the screen share the new zoom would show: screen
                  // 240, remote 1024, step 2 give 240*240*2/1024 = 112.
                  zoomRectWidth = screenWidth * screenWidth * zoomStep / remoteWidth;
                  zoomRectHeight = screenHeight * screenHeight * zoomStep / remoteHeight;
                } else
                {
                  zoomRectWidth = screenWidth / 2;
                  zoomRectHeight = screenHeight / 2;
                }
                if (viewMode != 0)
                {
                  cursorX = (screenWidth - zoomRectWidth) / 2;
                  cursorY = (screenHeight - zoomRectHeight) / 2;
                } else
                {
                  // The cursor position is saved so it can be restored after the crop changes.
                  savedCursorX = cursorX;
                  savedCursorY = cursorY;
                  cursorX -= zoomRectWidth / 2;
                  if (cursorX < 0)
                  {
                    cursorX = 0;
                  }
                  cursorY -= zoomRectHeight / 2;
                  if (cursorY < 0)
                  {
                    cursorY = 0;
                  }
                }
                viewMode = 2;
                updateSoftKeys();
              }
            } while (zoomStep > 1 && viewMode != 2);
          }
          // The rectangle just chosen is applied in the same call: its corner becomes the crop,
          // e.g. cursorX 60 at zoom 0 with remote 1024 and screen 240 gives cropX 256. The crop is
          // clamped so the new area fits, and zoom-out is offered.
          if (viewMode == 2)
          {
            if (zoomMode == 0)
            {
              cropX = cursorX * remoteWidth / screenWidth;
              cropY = cursorY * remoteHeight / screenHeight;
            } else
            {
              cropX = viewX + cursorX * zoomMode;
              cropY = viewY + cursorY * zoomMode;
            }
            if (cropX + screenWidth * zoomStep > remoteWidth)
            {
              cropX = remoteWidth - screenWidth * zoomStep;
            }
            if (cropY + screenHeight * zoomStep > remoteHeight)
            {
              cropY = remoteHeight - screenHeight * zoomStep;
            }
            zoomLevel = zoomStep;
            zoomStep++;
            if (savedCursorX == -1)
            {
              cursorX = screenWidth / 2;
              cursorY = screenHeight / 2;
            } else
            {
              cursorX = savedCursorX;
              cursorY = savedCursorY;
            }
            viewMode = savedMode;
            updateSoftKeys();
            zoomStep = 3;
            updateNeeded = true;
            cropChanged = true;
            repaint();
            // At 1:1 no further zoom-in is offered.
            if (zoomLevel == 1 && zoomInCommand != null)
            {
              removeCommand(zoomInCommand);
              zoomInCommand = null;
            }
            if (zoomOutCommand == null)
            {
              zoomOutCommand = createCommand(this, settings.ZOOM_OUT_KEY, Command.ITEM, 9);
            }
          }
          updateSoftKeys();
          break;
        case '9':
          // zoom out
          savedMode = viewMode;
          // Zoom out goes from 1:1 to zoom 2 when twice the screen still fits in both directions,
          // centred on the current view: viewX 300 with a 240 screen gives cropX 180, whose
          // 480-wide area holds the old 300 to 540. Otherwise the whole desktop is shown.
          zoomLevel = zoomMode;
          if (zoomMode == 1 && screenWidth * 2 < remoteWidth && screenHeight * 2 < remoteHeight)
          {
            cropX = viewX - screenWidth / 2;
            cropY = viewY - screenHeight / 2;
            zoomLevel = 2;
            if (cropX + screenWidth * 2 > remoteWidth)
            {
              cropX = remoteWidth - screenWidth * 2;
            }
            if (cropY + screenHeight * 2 > remoteHeight)
            {
              cropY = remoteHeight - screenHeight * 2;
            }
          }
          if (zoomLevel == zoomMode && (screenWidth < remoteWidth || screenHeight < remoteHeight))
          {
            cropX = 0;
            cropY = 0;
            zoomLevel = 0;
          }
          // The change is applied only when the level really changed; the crop is kept at or above
          // 0 and the cursor centred outside mouse mode.
          if (zoomLevel != zoomMode)
          {
            if (cropX < 0)
            {
              cropX = 0;
            }
            if (cropY < 0)
            {
              cropY = 0;
            }
            if (viewMode != 0)
            {
              cursorX = screenWidth / 2;
              cursorY = screenHeight / 2;
            }
            viewMode = savedMode;
            updateNeeded = true;
            cropChanged = true;
            repaint();
            // Back at zoom 0 there is no scrolling, so scroll mode falls back to mouse mode and
            // zoom-out is removed.
            if (zoomLevel == 0)
            {
              if (viewMode == 1)
              {
                viewMode = 0; // default to mouse
              }
              if (zoomOutCommand != null)
              {
                removeCommand(zoomOutCommand);
                zoomOutCommand = null;
              }
            }
            if (zoomInCommand == null)
            {
              zoomInCommand = createCommand(this, settings.ZOOM_IN_KEY, Command.ITEM, 8);
            }
          }
          updateSoftKeys();
          break;
        default:
          unhandled = true;
          break;
      }

      if (!unhandled)
      {
        return;
      }
      int directionKey;
      try
      {
        // A key that maps to no game action ends handling here through the exception.
        directionKey = MainMenuController.mapKeyCode(keyCode);
        if (directionKey == 0)
        {
          directionKey = getGameAction(keyCode);
        }
      } catch (Exception e)
      {
        return;
      }
      if (backPressed)
      {
        switch (directionKey)
        {
          case UP:
            directionKey = LEFT;
            break;
          case DOWN:
            directionKey = RIGHT;
            break;
          default:
            break;
        }
      }
      // acceleration of repeated keys
      long currentTime = System.currentTimeMillis();
      // The step doubles on each press of the same direction within 500 ms: 1, 2, 4 up to 32 and
      // then 64, where it stops growing; any pause or new direction starts again at 1.
      if (lastKeyTime + 500 > currentTime && lastKeyAction == directionKey)
      {
        if (keyRepeatCount < 33)
        {
          keyRepeatCount *= 2;
        }
      } else
      {
        keyRepeatCount = 1;
      }
      lastKeyTime = currentTime;
      lastKeyAction = directionKey;
      if (directionKey != lastGameAction)
      {
        keyRepeatCount = 1;
      }
      lastGameAction = directionKey;
      // The crop starts at the current view; each case moves it, and any difference becomes a
      // pending crop below.
      cropX = viewX;
      cropY = viewY;
      boolean panning = false;
      switch (directionKey)
      {
        case UP:
          // Up
          if (helpVisible)
          {
            // While help is shown, arrows are sent to the server as key presses.
            sendText(pendingKeys + "#Up");
            return;
          }
          // The zoom rectangle moves with the keys; at zoom 2 reaching the edge pans by a quarter
          // screen.
          if (viewMode == 2)
          {
            cursorY -= keyRepeatCount;
            if (cursorY < 0)
            {
              cursorY = 0;
              if (zoomMode == 2)
              {
                cropY -= screenHeight / 4 * zoomMode;
                if (cropY < 0)
                {
                  cropY = 0;
                }
                panning = true;
              }
            }
            repaint();
          }
          if (viewMode == 0)
          {
            cursorY -= keyRepeatCount;
            if (cursorY < 0)
            {
              if (zoomMode == 0)
              {
                cursorY = 0;
              } else
              {
                // In mouse mode, moving past the top pans a quarter screen and keeps the pointer
                // on the same remote point: screenHeight 320 at zoom 1 and viewY 200 give cropY
                // 120 and cursorY 80.
                cropY -= screenHeight / 4 * zoomMode;
                if (cropY < 0)
                {
                  cropY = 0;
                }
                cursorY = (viewY - cropY) / zoomMode;
                panning = true;
              }
            }
          }
          if (viewMode == 1)
          {
            cropY -= screenHeight / 4 * zoomMode;
            if (cropY < 0)
            {
              cropY = 0;
            }
            panning = true;
          }
          if (panning && rotation == 0)
          {
            // Without rotation only the newly exposed strip, a quarter screen plus one row, is
            // requested. With rotation the full area is refreshed through updateNeeded.
            queueEvent(new Region(1 /*FRAME*/, viewX, cropY, updateWidth, screenHeight / 4 * zoomMode + 1, true));
          }
          break;
        case LEFT:
          // Left
          if (helpVisible)
          {
            // Left mirrors Up on the horizontal axis.
            sendText(pendingKeys + "#Left");
            return;
          }
          if (viewMode == 2)
          {
            cursorX -= keyRepeatCount;
            if (cursorX < 0)
            {
              cursorX = 0;
              if (zoomMode == 2)
              {
                cropX -= screenWidth / 4 * zoomMode;
                if (cropX < 0)
                {
                  cropX = 0;
                }
                panning = true;
              }
            }
            repaint();
          }
          if (viewMode == 0)
          {
            cursorX -= keyRepeatCount;
            if (cursorX < 0)
            {
              if (zoomMode == 0)
              {
                cursorX = 0;
              } else
              {
                cropX -= screenWidth / 4 * zoomMode;
                if (cropX < 0)
                {
                  cropX = 0;
                }
                cursorX = (viewX - cropX) / zoomMode;
                panning = true;
              }
            }
          }
          if (viewMode == 1)
          {
            cropX -= screenWidth / 4 * zoomMode;
            if (cropX < 0)
            {
              cropX = 0;
            }
            panning = true;
          }
          if (panning && rotation == 0)
          {
            queueEvent(new Region(1 /*FRAME*/, cropX, viewY, screenWidth / 4 * zoomMode + 1, updateHeight, true));
          }
          break;
        case RIGHT:
          // Right
          if (helpVisible)
          {
            // Right mirrors the other cases: at the right edge the pointer is shifted back by the
            // pan in screen pixels, e.g. a 120-pixel pan at zoom 2 moves it 60 pixels left.
            sendText(pendingKeys + "#Right");
            return;
          }
          if (viewMode == 2)
          {
            cursorX += keyRepeatCount;
            if (cursorX + zoomRectWidth >= screenWidth)
            {
              cursorX = screenWidth - zoomRectWidth;
              if (zoomMode == 2)
              {
                cropX += screenWidth / 4 * zoomMode;
                if (cropX + screenWidth * zoomMode > remoteWidth)
                {
                  cropX = remoteWidth - screenWidth * zoomMode;
                }
                panning = true;
              }
            }
            repaint();
          }

          if (viewMode == 0)
          {
            cursorX += keyRepeatCount;

            if (cursorX >= screenWidth)
            {
              if (zoomMode == 0)
              {
                cursorX = screenWidth - 1;
              } else
              {
                cursorX = screenWidth - 1;
                cropX += screenWidth / 4 * zoomMode;
                if (cropX + screenWidth * zoomMode > remoteWidth)
                {
                  cropX = remoteWidth - screenWidth * zoomMode;
                }
                cursorX -= (cropX - viewX) / zoomMode;
                panning = true;
              }
            }
          }
          if (viewMode == 1)
          {
            cropX += screenWidth / 4 * zoomMode;
            if (cropX + screenWidth * zoomMode > remoteWidth)
            {
              cropX = remoteWidth - screenWidth * zoomMode;
            }
            panning = true;
          }
          if (panning && rotation == 0)
          {
            // Requests the rightmost quarter of the new area: updateWidth 480 with a 120-pixel
            // quarter starts at cropX + 360.
            queueEvent(new Region(1 /*FRAME*/, cropX + (updateWidth - screenWidth / 4 * zoomMode), viewY, screenWidth / 4 * zoomMode, updateHeight, true));
          }
          break;
        case DOWN:
          // Down
          if (helpVisible)
          {
            // Down mirrors Up, requesting the bottom quarter of the new area.
            sendText(pendingKeys + "#Down");
            return;
          }
          if (viewMode == 2)
          {
            cursorY += keyRepeatCount;
            if (cursorY + zoomRectHeight >= screenHeight)
            {
              cursorY = screenHeight - zoomRectHeight;
              if (zoomMode == 2)
              {
                cropY += screenHeight / 4 * zoomMode;
                if (cropY + screenHeight * zoomMode > remoteHeight)
                {
                  cropY = remoteHeight - screenHeight * zoomMode;
                }
                panning = true;
              }
            }
            repaint();
          }

          if (viewMode == 0)
          {
            cursorY += keyRepeatCount;

            if (cursorY >= screenHeight)
            {
              if (zoomMode == 0)
              {
                cursorY = screenHeight - 1;
              } else
              {
                cursorY = screenHeight - 1;
                cropY += screenHeight / 4 * zoomMode;
                if (cropY + screenHeight * zoomMode > remoteHeight)
                {
                  cropY = remoteHeight - screenHeight * zoomMode;
                }
                cursorY -= (cropY - viewY) / zoomMode;
                panning = true;
              }
            }
          }
          if (viewMode == 1)
          {
            cropY += screenHeight / 4 * zoomMode;
            if (cropY + screenHeight * zoomMode > remoteHeight)
            {
              cropY = remoteHeight - screenHeight * zoomMode;
            }
            panning = true;
          }
          if (panning && rotation == 0)
          {
            queueEvent(new Region(1 /*FRAME*/, viewX, cropY + (updateHeight - screenHeight / 4 * zoomMode), updateWidth, screenHeight / 4 * zoomMode, true));
          }
          break;
        default:
          break;
      }
      // A moved crop becomes pending, and the pointer is sent at its position in the new area.
      if (viewX != cropX || viewY != cropY)
      {
        cropChanged = true;
        sendMouseEvent(-1);
      }
      // When rotated no strip was requested, so the worker requests the whole area.
      if (panning && rotation != 0)
      {
        updateNeeded = true;
      }
      // repaint old and new cursor area
      if (viewMode == 0 && (lastCursorX != cursorX || lastCursorY != cursorY))
      {
        // Repaints the old and new pointer rectangles clipped to the canvas: cursor (5,7) with hot
        // spot (10,10) and a 32x32 image give x -5, so the rectangle starts at 0 with width 27.
        int x = lastCursorX - cursorOffsetX;
        int y = lastCursorY - cursorOffsetY;
        int width = pointerWidth;
        if (width + x > clipWidth)
        {
          width = clipWidth - x;
        }
        int height = pointerHeight;
        if (height + y > clipHeight)
        {
          height = clipHeight - y;
        }
        if (x < 0)
        {
          width += x;
          x = 0;
        }
        if (y < 0)
        {
          height += y;
          y = 0;
        }
        repaint(x, y, width, height);
        x = cursorX - cursorOffsetX;
        y = cursorY - cursorOffsetY;
        width = pointerWidth;
        if (width + x > clipWidth)
        {
          width = clipWidth - x;
        }
        height = pointerHeight;
        if (height + y > clipHeight)
        {
          height = clipHeight - y;
        }
        if (x < 0)
        {
          width += x;
          x = 0;
        }
        if (y < 0)
        {
          height += y;
          y = 0;
        }
        repaint(x, y, width, height);
        sendMouseEvent(-1);
        lastCursorX = cursorX;
        lastCursorY = cursorY;
      }
      // Runs once, when frameTimeout is 0 and frameDelayMs has passed since the first frame
      // refresh. It loads styled image 1, which refreshFrame then draws centred, swapping its size
      // when rotated; without that image finished is set and the worker stops.
      if (frameRequestTime + frameDelayMs < currentTime && lastFrameState != 0 && frameTimeout == 0)
      {
        lastFrameState = 0;
        cursorImage = Utils.getStyledImage(1, rotation);
        if (cursorImage != null)
        {
          cursorWidth = ((Image) cursorImage).getWidth();
          this.cursorHeight = ((Image) cursorImage).getHeight();
          if (rotation != 0)
          {
            int temp = this.cursorHeight;
            this.cursorHeight = cursorWidth;
            cursorWidth = temp;
          }
        } else
        {
          finished = true;
        }
        repaint();
      }
      return;
    } catch (Exception e)
    {
      Utils.reportCrash("dk" + keyCode, this, e);
      return;
    }
  }

  /**
   * Turns the screen cursor into server pixels for a MOUSE event. A pending crop is used in place
   * of the current view. Zoom 0 scales up, zoom 2 adds the cursor twice, and rotation swaps and
   * mirrors the axes, e.g. rotation 1 with remoteWidth 480 maps (100,50) to (50,379).
   */
  public void sendMouseEvent(int buttonMask)
  {
    int maxX = viewX + cursorX;
    int maxY = viewY + cursorY;
    if (cropChanged)
    {
      maxX = cropX + cursorX;
      maxY = cropY + cursorY;
    }
    if (zoomMode == 0)
    {
      maxX = maxX * remoteWidth / screenWidth;
      maxY = maxY * remoteHeight / screenHeight;
    }
    if (zoomMode == 2)
    {
      maxX += cursorX;
      maxY += cursorY;
    }
    if (rotation != 0)
    {
      int reflect = maxX;
      maxX = maxY;
      maxY = reflect;
      if (rotation == 1)
      {
        maxY = remoteWidth - maxY - 1;
      } else
      {
        maxX = remoteHeight - maxX - 1;
      }
    }
    queueEvent(new Region(0 /*MOUSE*/, buttonMask, maxX, maxY));
  }

  /**
   * Repeats act as new presses, so arrow acceleration applies to held keys.
   */
  protected void keyRepeated(int keyCode)
  {
    keyPressed(keyCode);
  }

  /**
   * Worker loop, every 250 ms until finished: refresh the offscreen image, request updates, drain
   * the event queue to the client, then hide the bar and title on timeout. Each stage catches its
   * own exceptions so one failure does not stop the loop. The title hides five seconds after
   * start, since lastUpdate is set only once.
   */
  public void run()
  {
    try
    {
      long lastRefresh = System.currentTimeMillis();
      long lastUpdate = lastRefresh;
      if (Main.client != null && Main.client.remoteName.length() > 0)
      {
        titleText = Main.client.remoteName;
        titleVisible = true;
      }
      repaint();
      while (!finished)
      {
        try
        {
          // The offscreen image is refreshed at most once a second, or at once for a pending crop,
          // and only while the client has data or a crop waits.
          if (desktopReady && (lastFrameTime + 1000 < System.currentTimeMillis() || cropChanged))
          {
            if (Main.client.accumulating || cropChanged)
            {
              refreshFrame();
            }
            lastFrameTime = System.currentTimeMillis();
            if (frameRequestTime == 0)
            {
              frameRequestTime = System.currentTimeMillis();
            }
            pointerImage = loadPointerImage();
          }
        } catch (Exception e)
        {
        }
        try
        {
          // Every two seconds, or when forced, and only while the client is idle, the shown area
          // is requested. Rotated coordinates are turned back to server ones: with rotation 1,
          // remoteWidth 480, start (0,0) and size 240x320, the request is at (0,240) with size
          // 320x240.
          if (desktopReady && Main.client.busy == 0 && ((lastRefresh + 2000 < System.currentTimeMillis()) || updateNeeded))
          {
            int screenStartX = this.viewX;
            int screenStartY = this.viewY;
            if (cropChanged)
            {
              screenStartX = cropX;
              screenStartY = cropY;
            }
            if (rotation == 0)
            {
              Main.client.requestUpdate(screenStartX, screenStartY, updateWidth, updateHeight, true);
            } else if (rotation == 1)
            {
              Main.client.requestUpdate(screenStartY, remoteWidth - screenStartX - updateWidth, updateHeight, updateWidth, true);
            } else
            {
              Main.client.requestUpdate(remoteHeight - screenStartY - updateHeight, screenStartX, updateHeight, updateWidth, true);
            }
            updateNeeded = false;
            lastRefresh = System.currentTimeMillis();
          }
        } catch (Exception e)
        {
        }
        try
        {
          Region event;
          // Drains every queued event in order: WAIT pauses 200 ms, MOUSE sends the pointer, FRAME
          // requests an area, KEY sends a key with a pause after code 65293, PASTE sends clipboard
          // text.
          while ((event = queueEvent(null /* request*/)) != null)
          {
            if (event.code == 4 /*WAIT*/)
            {
              Thread.sleep(200);
            }
            if (event.code == 0 /*MOUSE*/)
            {
              Main.client.sendPointerEvent(event.endValue, event.y, event.startValue);
            }
            if (event.code == 1 /*FRAME*/)
            {
              Main.client.requestUpdate(event.endValue, event.y, event.width, event.height, event.incremental);
            }
            if (event.code == 2 /*KEY*/)
            {
              Main.client.sendKeyEvent(event.startValue, event.endValue != 0);
              if (event.startValue == 65293)
              {
                Thread.sleep(100);
              } // enter
            }
            if (event.code == 3 /*PASTE*/)
            {
              Main.client.sendClientCutText(event.text);
            }
          }
        } catch (Exception e)
        {
        }
        // The bar hides three seconds after the last key in it.
        if (historyVisible && (historyTouchTime + 3000 < System.currentTimeMillis()))
        {
          historyVisible = false;
          repaint();
        }
        if (titleVisible && (lastUpdate + 5000 < System.currentTimeMillis()))
        {
          titleVisible = false;
          repaint();
        }
        Thread.sleep(250);
      }
    } catch (Exception e)
    {
      Utils.logError("dr", e);
    }
  }

  /**
   * Runs run(); started by the constructor.
   */
  private Thread workerThread;
  /**
   * fitToScreen is set by readPixels for each read; when touchCursorShown is true paintFrame skips
   * the pointer image.
   */
  public boolean fitToScreen = true, touchCursorShown = false;

  /**
   * Acts only in direct mode: clears modifiers, the bar and the shift latch, restores the saved
   * mode and puts the direct-input command back if it is missing.
   */
  public void leaveDirectMode()
  {
    if (viewMode == 3)
    {
      pendingKeys = "";
      historyVisible = false;
      shiftLatch = false;
      historyItems = null;
      historyMode = 0;
      viewMode = savedScreenMode;
      updateSoftKeys();
      if (directInputCommand == null)
      {
        directInputCommand = createCommand(this, settings.SEND_KEY_CMD, Command.ITEM, 15);
      }
      repaint();
    }
  }

  /**
   * When debugFlag is set, paint marks debugX/debugY.
   */
  boolean debugFlag = false, debugFlagCopy = debugFlag;
  int debugX = 150, debugY = 150;

  /**
   * Pointer events go through dispatchEvent, which ignores them on vendor 2.
   */
  protected void pointerPressed(int x, int y)
  {
    dispatchEvent(3 /*PRESSED*/, null, null, null, x, y);
  }

  protected void pointerDragged(int x, int y)
  {
    dispatchEvent(4 /*DRAGGED*/, null, null, null, x, y);
  }

  protected void pointerReleased(int x, int y)
  {
    dispatchEvent(5 /*RELEASED*/, null, null, null, x, y);
  }

  /**
   * -1 for a coordinate keeps the current one; others are clamped into the screen, e.g. x 300 on a
   * 240-wide screen gives 239. The action is sent as the button mask and the whole canvas
   * repainted.
   */
  public void moveCursor(int action, int cursorX, int cursorY)
  {
    if (cursorX == -1)
    {
      cursorX = this.cursorX;
    } // current
    if (cursorY == -1)
    {
      cursorY = this.cursorY;
    } // current

    if (cursorX >= screenWidth)
    {
      cursorX = screenWidth - 1;
    }
    if (cursorX < 0)
    {
      cursorX = 0;
    }

    if (cursorY >= screenHeight)
    {
      cursorY = screenHeight - 1;
    }
    if (cursorY < 0)
    {
      cursorY = 0;
    }
    this.cursorX = cursorX;
    this.cursorY = cursorY;
    sendMouseEvent(action);
    repaint();
  }

  /**
   * Moves the visible area at zoom 1 or 2: direction -1 shifts the crop by the given offsets in
   * remote pixels, 1 to 4 pan a quarter screen up, down, left or right. E.g. zoom 2 with
   * screenHeight 320 moves cropY by 160. The free move always marks a pending crop and full update
   * without sending the pointer. Quarter-screen pans request only the exposed strip when unrotated
   * and send the pointer when the crop changed.
   */
  public void panView(int direction, int cursorX, int cursorY)
  {
    if (zoomMode == 0)
    {
      return; // unscaled
    }
    cropX = viewX;
    cropY = viewY;
    switch (direction)
    {
      case -1:
        // free move by offset
        this.cropX += cursorX;
        this.cropY += cursorY;
        if (this.cropX < 0)
        {
          this.cropX = 0;
        }
        if (this.cropX + this.screenWidth * zoomMode > remoteWidth)
        {
          this.cropX = remoteWidth - this.screenWidth * this.zoomMode;
        }
        if (this.cropY < 0)
        {
          this.cropY = 0;
        }
        if (this.cropY + this.screenHeight * zoomMode > remoteHeight)
        {
          this.cropY = remoteHeight - this.screenHeight * this.zoomMode;
        }
        this.updateNeeded = true;
        this.cropChanged = true;
        break;
      case 1:
        // Up
        this.cropY -= screenHeight / 4 * zoomMode;
        if (this.cropY < 0)
        {
          this.cropY = 0;
        }
        if (rotation == 0)
        {
          queueEvent(new Region(1 /*FRAME*/, viewX, cropY, updateWidth, screenHeight / 4 * zoomMode + 1, true));
        }
        break;
      case 2:
        // Down
        this.cropY += screenHeight / 4 * zoomMode;
        if (cropY + screenHeight * zoomMode > remoteHeight)
        {
          this.cropY = remoteHeight - screenHeight * zoomMode;
        }
        if (rotation == 0)
        {
          queueEvent(new Region(1 /*FRAME*/, viewX, cropY + (updateHeight - screenHeight / 4 * zoomMode), updateWidth, screenHeight / 4 * zoomMode, true));
        }
        break;
      case 3:
        // Left
        this.cropX -= this.screenWidth / 4 * zoomMode;
        if (cropX < 0)
        {
          cropX = 0;
        }
        if (rotation == 0)
        {
          queueEvent(new Region(1 /*FRAME*/, cropX, viewY, screenWidth / 4 * zoomMode + 1, updateHeight, true));
        }
        break;
      case 4:
        // Right
        cropX += screenWidth / 4 * zoomMode;
        if (cropX + screenWidth * zoomMode > remoteWidth)
        {
          cropX = remoteWidth - screenWidth * zoomMode;
        }
        if (rotation == 0)
        {
          queueEvent(new Region(1 /*FRAME*/, cropX + (updateWidth - screenWidth / 4 * zoomMode), viewY, screenWidth / 4 * zoomMode, updateHeight, true));
        }
        break;
      default:
        break;
    }
    if (direction != -1)
    {
      if (viewX != cropX || viewY != cropY)
      {
        cropChanged = true;
        sendMouseEvent(-1);
      }
    }
    if (rotation != 0)
    {
      updateNeeded = true;
    }
  }

  /**
   * The soft-key command is rebuilt only when its meaning must change: scroll-off in scroll mode
   * and scroll-on otherwise. scrollOnShown records which one is shown.
   */
  public void updateSoftKeys()
  {
    if (zoomMode == 0)
    {
      if (scrollCommand != null)
      {
        removeCommand(scrollCommand);
      }
      scrollCommand = null;
    } else
    {
      if (scrollCommand != null && ((viewMode == 1 && scrollOnShown) || viewMode != 1 && !scrollOnShown || helpVisible))
      {
        removeCommand(scrollCommand);
        scrollCommand = null;
      }
      if (scrollCommand == null && screenWidth < remoteWidth && screenHeight < remoteHeight)
      {
        if (viewMode == 1 && !helpVisible)
        {
          scrollCommand = createCommand(this, settings.SCROLL_OFF_KEY, Command.ITEM, 14);
          scrollOnShown = false;
        } else
        {
          scrollCommand = createCommand(this, settings.SCROLL_ON_KEY, Command.ITEM, 14);
          scrollOnShown = true;
        }
      }
    }
  }

  /**
   * Set while key code 8 is held down.
   */
  private boolean backPressed = false;
  /**
   * True while the scroll-on command is shown, false for scroll-off.
   */
  private boolean scrollOnShown;
}
