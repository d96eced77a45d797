import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * When the key state and the List menu option allow, commands added to a List are collected here and
 * offered through one select command that opens a second List.
 */
public class CommandMenu implements CommandListener
{
	private static List listView = null;

	private static List resultList = null;

	private static Vector commands = null;

	private static Command selectCommand;

	private static CommandListener listener;

	private static CommandMenu instance;

	private static Command backCommand;

	private static int selectedIndex;

	public static void setSelectCommand(List listView, Command newSelect)
	{
		if (newSelect != null && listView != null)
		{
			listView.setSelectCommand(newSelect);
		}
	}

	public static Command addLocalizedCommand(Displayable disp, String keyLabel, String keyAltLabel, int type,
			int priority)
	{
		String label = keyLabel;
		// With the List menu option the alternate key is used; it is translated later in
		// addCommandInternal.
		if (MainMenuController.sonyFlag)
		{
			label = keyAltLabel;
		}

		return addCommand(disp, label, type, priority);
	}

	public static Command addAltCommand(Displayable disp, String originalLabel, String shortLabel, int type,
			int priority)
	{
		String label = originalLabel;
		if (MainMenuController.sonyFlag)
		{
			label = shortLabel;
		}

		// transform is false here, so these commands are always added directly, never collected.
		return addPlainCommand(disp, label, type, priority);
	}

	public static Command addCommand(Displayable disp, String label, int type, int priority)
	{
		return addCommandInternal(true, disp, label, type, priority);
	}

	public static Command addPlainCommand(Displayable disp, String label, int type, int priority)
	{
		return addCommandInternal(false, disp, label, type, priority);
	}

	public static List getListView()
	{
		return listView;
	}

	public static int adjustCommandType(int type)
	{
		// When phoneVendor is 2, CANCEL becomes BACK; other types pass through unchanged.
		if (MainMenuController.phoneVendor == 2)
		{
			if (type == Command.CANCEL)
			{
				type = Command.BACK;
			}
		}
		return type;
	}

	/**
	 * Returns null when the command was collected instead of added, so callers must allow null.
	 */
	public static Command addCommandInternal(boolean transform, Displayable disp, String label, int type, int priority)
	{
		type = adjustCommandType(type);

		Command command = new Command(MainMenuController.strings.get(label), type, priority);

		if (disp != null)
		{
			if (transform && disp instanceof List)
			{
				Main.clearAlert();
				if (Main.app.settingsStore.getInt(MainMenuController.EMPTY_KEY_C) != 0 && MainMenuController.sonyFlag)
				{
					// collect the commands of this list behind a single select command
					if (disp != listView)
					{
						listView = (List) disp;
						commands = new Vector();
						selectCommand = new Command(MainMenuController.strings
								.get(MainMenuController.SELECT_KEY), Command.ITEM, 0);
						listView.addCommand(selectCommand);
						listView.setSelectCommand(selectCommand);
					}
					commands.addElement(command);
					return null;
				}
			}

			disp.addCommand(command);
		}

		return command;
	}

	public static void removeCommandsByPriority(int nPriority)
	{
		// Requires an active collection; commands is null otherwise.
		for (short i = 0; i < commands.size(); ++i)
		{
			// the next command moves into place i, so i is looked at again
			if (((Command) commands.elementAt(i)).getPriority() == nPriority)
				commands.removeElementAt(i--);
		}
	}

	/**
	 * Swaps the first command with this priority for one with the new label, same type, priority
	 * and position. The label is not translated. Does nothing if none matches.
	 */
	public static void replaceCommandLabel(String label, int priority)
	{
		short i = 0;

		for (i = 0; i < commands.size(); ++i)
		{
			if (((Command) commands.elementAt(i)).getPriority() == priority)
			{
				break;
			}
		}

		if (i < commands.size())
		{
			Command toAdd = new Command(label, ((Command) commands.elementAt(i)).getCommandType(), (((Command) commands
					.elementAt(i)).getPriority()));
			commands.insertElementAt(toAdd, i);
			commands.removeElementAt(i + 1);
		}

	}

	public static boolean showCommandMenu(CommandListener l, Command c, Displayable d)
	{
		// Returns false, leaving c to the caller, when the List menu option is on and c is not the select
		// command.
		if (!(!MainMenuController.sonyFlag || selectCommand == c))
		{
			return false;
		}

		if (d != listView || listView == null || commands == null || commands.size() == 0)
		{
			return false;
		}

		selectedIndex = listView.getSelectedIndex();
		String title = "";
		Command comm;

		if (selectedIndex != -1)
		{
			if (listView.size() > 0)
			{
				title = listView.getString(selectedIndex);
			}
		}

		resultList = new List(title, List.IMPLICIT);
		instance = new CommandMenu();
		listener = l;

		for (short i = 0; i < commands.size(); ++i)
		{
			comm = (Command) commands.elementAt(i);
			resultList.append(comm.getLongLabel() != null ? comm.getLongLabel() : comm.getLabel(), null);
		}
		// This extra row has index commands.size(), so commandAction treats it like back.
		resultList.append(MainMenuController.strings.get("L4"), null);
		resultList
				.addCommand(backCommand = new Command(MainMenuController.strings
						.get(MainMenuController.BACK_KEY), Command.BACK, 0));
		resultList.setCommandListener(instance);

		Main.clearAlert();
		Main.show(resultList);
		return true;
	}

	public void commandAction(Command c, Displayable d)
	{
		if (d == resultList)
		{
			int index = resultList.getSelectedIndex();

			if (index >= 0 && index < commands.size() && backCommand != c)
			{
				Command selected = (Command) commands.elementAt(index);

				// The List is shown again before dispatch and keeps its collection: a command that
				// shows nothing new (Clear) or returns to where it was (the exit question) comes
				// back to the List, whose Select still opens this menu.
				Main.show(listView);
				listener.commandAction(selected, listView);
			}
			else
			{
				// Back or the extra row restores the original listener and returns to the
				// collected List.
				CommandMenu.listView.setCommandListener(listener);
				Main.clearAlert();
				Main.show(CommandMenu.listView);
			}
		}
	}
}
