import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the remote desktop canvas. With system commands it is full screen and keeps its
 * commands itself: cancelKey opens a menu of them above a soft-key bar. The drawing helpers take
 * coordinates of the upright desktop and turn them for the rotation (0 none, 1 and 2 a quarter
 * turn either way, as the ImageBuffer readers turn the desktop).
 */
public abstract class DesktopCanvas extends Canvas
{
	private int				cancelKey;

	private int				enterKey;

	private int				rotation;

	private boolean			hasSystemCommands;

	private Vector			commands		= new Vector();

	// the commands put aside by clearCommands, back once one of the new ones is chosen
	private Vector			savedCommands	= null;

	private int				selection		= 0;

	public boolean			inputLocked		= false;

	public DesktopCanvas(int cancelKey, int enterKey, int rotation, boolean hasSystemCommands)
	{
		this.cancelKey = cancelKey;
		this.enterKey = enterKey;
		this.rotation = rotation;
		this.hasSystemCommands = hasSystemCommands;
		// full screen before the canvas is shown: turned on while painting, the emulator keeps
		// the offset of the status bar it had when that paint began
		setFullScreenMode(hasSystemCommands);
	}

	public Command createCommand(Displayable d, String labelKey, int type, int priority)
	{
		return Utils.createCommand(d, labelKey, type, priority);
	}

	public void addCommand(Command c)
	{
		if (!hasSystemCommands)
		{
			super.addCommand(c);
			return;
		}

		int i = 0;
		// Keeps the list sorted by priority; a command of equal priority goes after those already
		// there.
		while (i < commands.size() && ((Command) commands.elementAt(i)).getPriority() <= c.getPriority())
		{
			i++;
		}
		commands.insertElementAt(c, i);
	}

	public void removeCommand(Command c)
	{
		if (!hasSystemCommands)
		{
			super.removeCommand(c);
			return;
		}
		commands.removeElement(c);
	}

	/**
	 * Puts the commands aside for a submenu: the menu opens with the commands added next, and the
	 * normal ones come back once one of them is chosen or the menu is closed.
	 */
	public void clearCommands()
	{
		savedCommands = commands;
		commands = new Vector();
		// The menu opens at once, listing only the commands added after this call.
		inputLocked = true;
		selection = 0;
		repaint();
	}

	private void restoreCommands()
	{
		if (savedCommands != null)
		{
			commands = savedCommands;
			savedCommands = null;
		}
	}

	/**
	 * cancelKey opens and closes the menu; while it is open the direction keys move the selection
	 * and fire, enterKey or '5' return the selected command.
	 */
	public Command commandForKey(int keyCode)
	{
		// A cancelKey of 0 means there is no menu key, so a key code of 0 never toggles the menu.
		if (keyCode == cancelKey && cancelKey != 0)
		{
			inputLocked = !inputLocked;
			selection = 0;
			if (!inputLocked)
			{
				restoreCommands();
			}
			repaint();
			return null;
		}

		// Outside an open menu, or with no commands in it, every key gives null.
		if (!inputLocked || commands.size() == 0)
		{
			return null;
		}

		int action = 0;
		// getGameAction throws for a key code it does not know; such a key is then no direction.
		try
		{
			action = keyToDirection(keyCode);
		}
		catch (Exception e)
		{
		}

		if (action == UP)
		{
			// Adding size first keeps the index from going negative: in a 3-line menu, up from 0
			// goes to 2.
			selection = (selection + commands.size() - 1) % commands.size();
		}
		if (action == DOWN)
		{
			selection = (selection + 1) % commands.size();
		}
		repaint();

		// Choosing closes the menu and brings the saved commands back before the chosen one is
		// returned.
		if (action == FIRE || keyCode == enterKey || keyCode == '5')
		{
			inputLocked = false;
			Command chosen = (Command) commands.elementAt(selection);
			restoreCommands();
			return chosen;
		}
		return null;
	}

	protected void paint(Graphics g)
	{
		if (!hasSystemCommands)
		{
			return;
		}

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		int lineHeight = font.getHeight() + 2;
		// On a turned canvas the upright width is the canvas height, and the bar sits at the
		// upright bottom.
		int width = rotation == 0 ? getWidth() : getHeight();
		int top = (rotation == 0 ? getHeight() : getWidth()) - lineHeight;

		// soft-key bar
		g.setColor(0xFFFFFF);
		fillPanel(g, 0, top, width, lineHeight);
		g.setColor(0);
		drawFrame(g, 0, top, width, lineHeight);
		String label = MainMenuController.strings.get(inputLocked ? MainMenuController.CANCEL_KEY : "K-1");
		drawText(g, label, font.stringWidth(label) / 2 + 3, top + 1);

		if (inputLocked)
		{
			// The menu grows upward from the soft-key bar, one line per command, so the first
			// command is the top line.
			int menuTop = top - lineHeight * commands.size();
			for (int i = 0; i < commands.size(); i++)
			{
				g.setColor(i == selection ? 0 : 0xFFFFFF);
				fillPanel(g, 0, menuTop + i * lineHeight, width, lineHeight);
				g.setColor(i == selection ? 0xFFFFFF : 0);
				String text = ((Command) commands.elementAt(i)).getLabel();
				drawText(g, text, font.stringWidth(text) / 2 + 3, menuTop + i * lineHeight + 1);
			}
			g.setColor(0);
			drawFrame(g, 0, menuTop, width, lineHeight * commands.size());
		}
	}

	// turns an upright rectangle into the canvas: {x, y, width, height}
	private int[] turn(int x, int y, int w, int h)
	{
		if (rotation == 1)
		{
			// Width and height swap. On a 240-wide canvas, a 10x20 box at (5, 30) becomes 20x10 at
			// (240 - 30 - 20, 5) = (190, 5).
			return new int[] { getWidth() - y - h, x, h, w };
		}
		if (rotation == 2)
		{
			// The mirror of rotation 1: upright y becomes canvas x, and canvas y is measured back
			// from the canvas height.
			return new int[] { y, getHeight() - x - w, h, w };
		}
		return new int[] { x, y, w, h };
	}

	public void drawText(Graphics g, String s, int centreX, int topY)
	{
		Font font = g.getFont();
		int w = font.stringWidth(s);
		int h = font.getHeight();

		// Also covers empty text, for which createImage would throw on a zero width.
		if (rotation == 0 || w == 0)
		{
			g.drawString(s, centreX, topY, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		// white text on black, turned into an alpha mask of the current colour
		Image image = Image.createImage(w, h);
		Graphics ig = image.getGraphics();
		ig.setColor(0);
		ig.fillRect(0, 0, w, h);
		ig.setColor(0xFFFFFF);
		ig.setFont(font);
		ig.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] data = new int[w * h];
		image.getRGB(data, 0, w, 0, 0, w, h);
		int colour = g.getColor() & 0xFFFFFF;
		for (int i = 0; i < data.length; i++)
		{
			// The blue channel becomes alpha: the text is opaque in the current colour, the black
			// background transparent, anti-aliased edges partly so.
			data[i] = ((data[i] & 0xFF) << 24) | colour;
		}
		Image mask = Image.createRGBImage(data, w, h, true);
		int[] r = turn(centreX - w / 2, topY, w, h);
		// The mask is drawn turned, so r holds the already swapped width and height.
		g.drawRegion(mask, 0, 0, w, h, rotation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, r[0], r[1], Graphics.TOP | Graphics.LEFT);
	}

	public void fillPanel(Graphics g, int x, int y, int w, int h)
	{
		int[] r = turn(x, y, w, h);
		g.fillRect(r[0], r[1], r[2], r[3]);
	}

	public void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		int[] r = turn(x, y, w, h);
		// drawRect covers one pixel more than its width and height, so one is taken off to stay
		// inside the box.
		g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
	}

	public void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		int[] a = turn(x1, y1, 1, 1);
		int[] b = turn(x2, y2, 1, 1);
		g.drawLine(a[0], a[1], b[0], b[1]);
	}

	/**
	 * Places an image already turned for the rotation (as Utils.getStyledImage gives them): only
	 * its position is turned.
	 */
	public void drawImage(Graphics g, Image img, int x, int y)
	{
		if (img == null)
		{
			return;
		}
		// At a quarter turn the image is already turned, so its width and height are swapped back
		// to upright size before placing.
		int[] r = rotation == 0 ? turn(x, y, img.getWidth(), img.getHeight()) : turn(x, y, img.getHeight(), img.getWidth());
		g.drawImage(img, r[0], r[1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The game action of the key as seen on the upright desktop.
	 */
	public int keyToDirection(int keyCode)
	{
		int action = getGameAction(keyCode);
		// The directions in clockwise order, so stepping through the array turns a direction by a
		// quarter.
		int[] order = { UP, RIGHT, DOWN, LEFT };

		if (rotation == 0)
		{
			return action;
		}
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == action)
			{
				// rotation 1: the key to the right means up, rotation 2: the key up means right
				return order[(i + (rotation == 1 ? 3 : 1)) % 4];
			}
		}
		// Fire and other non-direction actions pass through unchanged.
		return action;
	}
}
