/**
 * Turns the text that ScreenCanvas.sendText builds into key events: pairs {down (1 or 0), keysym}.
 * A plain character is its own keysym; "#Name" names a key of TouchKeyboard.keyLabels (any case),
 * "#F01".."#F12" the F keys. Shift, Ctrl and Alt stay pressed until the next other key has been
 * pressed and released.
 */
public class KeySequence
{
	private static final int	KEY_RETURN		= 65293;

	private static final int	KEY_F1			= 65470;

	private static final int	KEY_SHIFT		= 65505;

	private static final int	KEY_CTRL		= 65507;

	private static final int	KEY_ALT			= 65513;

	private static final int	KEY_DELETE		= 65535;

	/**
	 * A keysym that the code expands into Ctrl and Alt held around a Delete press.
	 */
	private static final int	CTRL_ALT_DEL	= -2;

	private int[]				events;

	private int					count;

	/**
	 * Modifiers pressed and not yet released, in press order; hold skips duplicates, so three
	 * slots hold Shift, Ctrl and Alt.
	 */
	private int[]				held;

	private int					heldCount;

	public int[] toKeyEvents(String text)
	{
		events = new int[text.length() * 8 + 16];
		count = 0;
		held = new int[3];
		heldCount = 0;

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int keysym = c;

			if (c == '#')
			{
				int code = 0;
				int length = 0;

				// The first label in array order that matches, case ignored, wins; entries with
				// code -1 are skipped.
				for (int k = 0; k < TouchKeyboard.keyLabels.length && code == 0; k++)
				{
					String label = TouchKeyboard.keyLabels[k];
					if (TouchKeyboard.keyCodes[k] != -1 && text.regionMatches(true, i + 1, label, 0, label.length()))
					{
						code = TouchKeyboard.keyCodes[k];
						length = label.length();
					}
				}

				// Two digits follow the F: "#f05" parses 5 and gives KEY_F1 + 4, and the bound
				// check keeps the substring inside the text.
				if (code == 0 && text.regionMatches(true, i + 1, "F", 0, 1) && i + 3 < text.length())
				{
					int n = Utils.parseIntSafe(text.substring(i + 2, i + 4));
					if (n >= 1 && n <= 12)
					{
						code = KEY_F1 + n - 1;
						length = 3;
					}
				}

				// A '#' that names no key is sent as the '#' character itself.
				if (code != 0)
				{
					// Skips the name; the loop's own step passes its last character.
					i += length;
					keysym = code;
				}
			}
			else if (c == '\n')
			{
				keysym = KEY_RETURN;
			}
			else if (c >= 202 && c <= 213)
			{
				// For example, char 205 becomes KEY_F1 + 3, which is F4.
				keysym = KEY_F1 + c - 202;
			}

			if (keysym == KEY_SHIFT || keysym == KEY_CTRL || keysym == KEY_ALT)
			{
				hold(keysym);
			}
			else if (keysym == CTRL_ALT_DEL)
			{
				hold(KEY_CTRL);
				hold(KEY_ALT);
				press(KEY_DELETE);
			}
			else
			{
				press(keysym);
			}
		}

		// Releases any modifiers that had no key after them.
		releaseHeld();

		int[] result = new int[count];
		System.arraycopy(events, 0, result, 0, count);
		return result;
	}

	private void add(int down, int keysym)
	{
		events[count++] = down;
		events[count++] = keysym;
	}

	private void hold(int modifier)
	{
		for (int i = 0; i < heldCount; i++)
		{
			if (held[i] == modifier)
			{
				return;
			}
		}
		held[heldCount++] = modifier;
		add(1, modifier);
	}

	private void press(int keysym)
	{
		add(1, keysym);
		add(0, keysym);
		// With Ctrl held, 'c' gives 1,65507, 1,99, 0,99, 0,65507; modifiers are released in the
		// reverse order of pressing.
		releaseHeld();
	}

	private void releaseHeld()
	{
		while (heldCount > 0)
		{
			add(0, held[--heldCount]);
		}
	}
}
