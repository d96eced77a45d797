/*
 * Keeps an editable list of named key sequences for each of three desktop platforms and drives the
 * phone screens used to browse, add, edit, reorder and delete them. The entries live in three
 * parallel vectors: name, raw sequence and short display code. Every change keeps them
 * index-aligned and writes them back to a key-value store entry chosen by platform. showScreen
 * builds the screen for a mode and records it in screenMode; commandAction, the listener for all
 * these screens, reads the command priority as the action and branches on that recorded mode. In a
 * sequence, '#' starts a key label or F-key; formatShortcut rewrites that text for display and
 * toShiftEncoding rewrites it into Mac-style shift notation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ShortcutEditor implements CommandListener
{
	/**
	 * Screen ids: showScreen builds one screen per value, and commandAction branches on the one
	 * last shown.
	 */
	public static final int MODE_PLATFORM  = 0;
	public static final int MODE_LIST      = 1;
	public static final int MODE_EDIT      = 2;
	public static final int MODE_PICK      = 3;
	public static final int MODE_DELETE    = 4;
	public static final int MODE_FKEYS     = 5;

	// editMode values: a new shortcut or an existing one
	public static final int EDIT_NEW       = 0;
	public static final int EDIT_EXISTING  = 1;

	/**
	 * Holds EDIT_NEW or EDIT_EXISTING, or one of them plus 2 while the pick or F-key screen is
	 * open.
	 */
	public int editMode;
	public int screenMode;
	
	public static final String[] PLATFORM_NAMES = { "Windows", "Linux", "Mac" };
	
	/**
	 * Index into PLATFORM_NAMES and PLATFORM_SHORTCUTS, and the offset added to 10010 for the
	 * store key, so each platform keeps its own saved list.
	 */
	public int platform = 0; // 0-Windows, 1-Linux, 2-Mac
	
	/**
	 * Row last selected in whichever List fired a command; the pick and F-key screens overwrite it
	 * with their own rows, which is why savedIndex exists.
	 */
	public       int selectedIndex = 0;
	/**
	 * List row being edited, or the insert position, saved on entering the pick screen and
	 * restored when the pick or F-key screen returns to the editor.
	 */
	public       int savedIndex;
	
	/**
	 * Index i of names, shortcuts and codes describes one entry; codes holds the formatShortcut
	 * display form so the list screen does not recompute it.
	 */
	public Vector names;
	public Vector shortcuts;
	public Vector codes;
	
	/**
	 * Form text carried across the pick and F-key screens, so that returning to the editor shows
	 * what was typed plus the added key.
	 */
	public String nameText;
	public String shortcutText;
	public String editName;
	public String originalShortcut;
	
	public static final String F_KEYS_LABEL = "F 1-12";
	
	/**
	 * When set, the list also offers a priority-1 select command, and Back returns to canvas
	 * screen 0 instead of the platform list.
	 */
	public boolean openedFromRemoteScreen = false;
	
	/**
	 * Each default is "Name, sequence"; reloadShortcuts splits it at the first ", " and skips an
	 * entry without one.
	 */
	public static final String[] WINDOWS_SHORTCUTS =
	{
		"Undo, #Ctrlz",
		"Copy, #Ctrlc",
		"Cut, #Ctrlx",
		"Paste, #Ctrlv",
		"Select all, #Ctrla",
		
		"Open, #Ctrlo",
		"Save, #Ctrls",
		
		"Find, #Ctrlf",
		"Close window, #Alt#F04",
		"Start menu, #Ctrl#Esc",
		"Switch task, #Alt#Esc",
		"Task manager, #Ctrl#Shift#Esc",
		"CtrlAltDel, #Ctrl#Alt#Del"
	};
	public static final String[] LINUX_SHORTCUTS =
	{
		"Undo, #Ctrlz",
		"Copy, #Ctrl#Ins",
		"Cut, #Ctrlx",
		"Paste, #Shift#Ins",
		"Select all, #Ctrla",

		"Open, #Ctrlo",
		"Save, #Ctrls",

		"Find, #Ctrlf",
		"Close window, #Alt#F04",
		"Switch app, #Alt#Tab",
		"Run, #Alt#F02",
		"Task manager, #Ctrl#Esc"
	};
	
	public static final String[] MAC_SHORTCUTS =
	{
		"Undo, #Cmdz",
		"Copy, #Cmdc",
		"Cut, #Cmdx",
		"Paste, #Cmdv",
		"Select all, #Cmda",

		"Open, #Cmdo",
		"Save, #Cmds",

		"Find, #Cmdf",
		"Minimize, #Cmdm",
		"Close window, #Cmdw",
		"Applications, #Cmd#Shifta",
		"Computer, #Cmd#Shiftc",
		"Switch app, #Cmd#Tab"
	};
	
	/**
	 * Indexed by platform, in the same order as PLATFORM_NAMES.
	 */
	public static final String[][] PLATFORM_SHORTCUTS =
	{
		WINDOWS_SHORTCUTS,
		LINUX_SHORTCUTS,
		MAC_SHORTCUTS
	};

	/**
	 * Filled by toShiftEncoding and shared by all instances: the byte at a shifted symbol's code
	 * holds its unshifted key, and every other byte is zero.
	 */
	private static byte shiftMap[] = null;
	/**
	 * Paired by position, so the n-th shifted symbol maps to the n-th base key, e.g. '!' to '1'
	 * and '?' to '/'.
	 */
	private static final String SHIFT_SYMBOLS = "~!@#$%^&*()_+|{}:\"<>?";
	private static final String BASE_SYMBOLS  = "`1234567890-=\\[];',./";

	public Command pendingCommand = null;
	
	/**
	 * Starts with empty lists; reloadShortcuts or setPlatform fills them.
	 */
	public ShortcutEditor()
	{
		names = new Vector();
		shortcuts = new Vector();
		codes = new Vector();
	}
	
	/**
	 * Builds the screen for mode, then displays it, records screenMode and makes this object its
	 * listener. Command priorities double as the action ids read back in commandAction. A failure
	 * is reported with a code that holds the mode.
	 */
	public void showScreen(int mode)
	{
		try
		{
			Displayable list = null;
			
			if( mode == MODE_PLATFORM )
			{
				list = new List(MainMenuController.strings.get(MainMenuController.SHORTCUTS_KEY),Choice.IMPLICIT,PLATFORM_NAMES,null);
				((List)list).setSelectedIndex(platform,true);
				CommandMenu.addPlainCommand(list,MainMenuController.BACK_KEY,Command.BACK,2);
			}
			
			if( mode == MODE_LIST )
			{
				list = new List(PLATFORM_NAMES[platform],Choice.IMPLICIT);
				
				// A row is added only while a display code exists, so a shorter codes vector
				// cannot cause an out-of-range read.
				int count = names.size();
				
				for( int i = 0; i < count; i++ )
					if( i < codes.size() )
						((List)list).append(
							names.elementAt(i)+" ("+codes.elementAt(i)+") ",null);
				
				// Keeps the highlight on the last used row when it is still in range, e.g. after a
				// move or a save.
				if( selectedIndex >= 0 && selectedIndex < names.size() )
					((List)list).setSelectedIndex(selectedIndex,true);
				
				CommandMenu.addPlainCommand(list,MainMenuController.ADD_NEW_KEY,Command.ITEM,2);

				// With openedFromRemoteScreen set, the select action is the priority-1 command
				// that sends the shortcut to the keyboard screen. Otherwise, selecting a row
				// opens the editor.
				if( names.size() > 0 )
				if( openedFromRemoteScreen )
				{
					CommandMenu.setSelectCommand(
						(List)list,
						CommandMenu.addCommand(list,MainMenuController.SELECT_KEY,Command.ITEM,1));
					
					CommandMenu.addCommand(list,MainMenuController.EDIT_KEY,Command.ITEM,4);
				}
				else
				 	CommandMenu.setSelectCommand(
						(List)list,
						CommandMenu.addCommand(list,MainMenuController.EDIT_KEY,Command.ITEM,4));
				
				// Moving needs at least two entries; priorities 6 to 12 become up, down, top and
				// bottom.
				if( names.size() > 1 )
				{
					CommandMenu.addCommand(list,MainMenuController.MOVE_UP_KEY,Command.ITEM,6);
					CommandMenu.addCommand(list,MainMenuController.MOVE_DOWN_KEY,Command.ITEM,8);
					CommandMenu.addCommand(list,MainMenuController.MOVE_TOP_KEY,Command.ITEM,10);
					CommandMenu.addCommand(list,MainMenuController.MOVE_BOTTOM_KEY,Command.ITEM,12);
				}
				
				if( names.size() > 0 )
				CommandMenu.addCommand(list,MainMenuController.DELETE_KEY,Command.ITEM,14);
				
				CommandMenu.addPlainCommand(list,MainMenuController.BACK_KEY,Command.BACK,20);
			}
		
			if( mode == MODE_EDIT )
			{
				if( editMode == EDIT_NEW )
				{
					shortcutText = originalShortcut = nameText = editName = "";
				}
			
				if( editMode == EDIT_EXISTING )
				{
					// Relies on selectedIndex being a valid row; the edit command is only added
					// when the list is non-empty.
					editName = nameText = (String)names.elementAt(selectedIndex);
					shortcutText = originalShortcut = (String)shortcuts.elementAt(selectedIndex);
				}
			
				// Returning from the pick or F-key screens adds 2 to editMode, so values above
				// EDIT_EXISTING mean "resume". Taking 2 off restores new or edit mode without
				// resetting the texts the user already typed.
				if( editMode > EDIT_EXISTING )
					editMode -= 2;

				// The name is limited to 15 characters and the sequence to 2048.
				list = new Form(MainMenuController.strings.get((editMode==EDIT_NEW? MainMenuController.ADD_NEW_KEY : MainMenuController.EDIT_KEY)));
				((Form)list).append(new TextField(
					MainMenuController.strings.get(MainMenuController.SC_NAME_KEY)+":",nameText,15,TextField.ANY));

				((Form)list).append(new TextField(
					MainMenuController.strings.get(MainMenuController.KEY_SEQ_KEY)+":",shortcutText,2048,TextField.ANY));

				pendingCommand = null;
			
				CommandMenu.addPlainCommand(list,MainMenuController.SAVE_KEY,Command.ITEM,10);
				CommandMenu.addPlainCommand(list,MainMenuController.ADD_KEY_KEY,Command.ITEM,14);
				CommandMenu.addPlainCommand(list,MainMenuController.BACK_KEY,Command.BACK,20);
			}
			
			if( mode == MODE_PICK )
			{
				// Choosing a pick row overwrites selectedIndex, so the row being edited is kept
				// here.
				savedIndex = selectedIndex;
			
				list = new List(MainMenuController.strings.get(MainMenuController.ADD_KEY_KEY),Choice.IMPLICIT);
				// Labels pass through mapModifierName, so on Mac the rows read Cmd and Opt where
				// the labels say Ctrl and Alt, and that row text is what gets appended.
				for( int i = 0; i < TouchKeyboard.keyLabels.length; i++ )
					((List)list).append(mapModifierName(TouchKeyboard.keyLabels[i]),null);
				CommandMenu.addPlainCommand(list,MainMenuController.BACK_KEY,Command.BACK,2);
			}

			if( mode == MODE_DELETE )
			{
				list = new Form(MainMenuController.strings.get(MainMenuController.DELETE_KEY));
				((Form)list).append(new StringItem("",MainMenuController.strings.get("DelSC")));
				CommandMenu.addPlainCommand(list,MainMenuController.YES_KEY,Command.OK,10);
				CommandMenu.addPlainCommand(list,MainMenuController.BACK_KEY,Command.BACK,20);
			}

			if( mode == MODE_FKEYS )
			{
				list = new List(F_KEYS_LABEL,Choice.IMPLICIT);
				
				// Rows read F 1 to F 12; commandAction turns row index 3 into "#F04".
				for( int i = 1; i <= 12; i++ )
					((List)list).append("F "+i,null);
				
				CommandMenu.addPlainCommand(list,MainMenuController.BACK_KEY,Command.BACK,20);
			}
			
			// An unknown mode builds nothing and leaves the current screen and screenMode as they
			// were.
			if( list != null )
			{
				screenMode = mode;
				Main.clearAlert();
				Main.show(list);
				list.setCommandListener(this);
			}
		}
		catch( Exception e )
		{
			Utils.reportCrash("xb"+mode,this,e);
		}
	}
		
	/**
	 * The command menu gets the first chance at each command; after that the priority picks the
	 * action within the branch for the recorded screen.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if( CommandMenu.showCommandMenu(this,c,d) )
			return;
		
		// The mode is copied before acting because handlers call showScreen, which changes
		// screenMode; the copy stops a later branch from running for the screen just opened.
		int mode = screenMode;
		int cmd = -2;
		
		try
		{
			// Only a non-empty List updates selectedIndex; a Form leaves the earlier list row in
			// place.
			if( d instanceof List && ((List)d).size() > 0 )
				selectedIndex = ((List)d).getSelectedIndex();
		
			cmd = c.getPriority();
		
			if( Main.app.handleExitConfirmation(cmd,this) )
				return;
		
			if( mode == MODE_PLATFORM )
			{		
				// Priority 2 is Back; any other command, such as the implicit select, picks the
				// highlighted platform, loads its list and starts at the top.
				if( cmd == 2 )
				{
					Main.app.listIndex = 4;
					Main.app.showScreen(MainMenuController.SCREEN_OPTIONS);
				}
				else
				{
					if( selectedIndex < 0 || selectedIndex >= PLATFORM_SHORTCUTS.length )
						return;
					platform = selectedIndex;
					selectedIndex = 0;
					reloadShortcuts();
					showScreen(MODE_LIST);
				}
			}
			
			if( mode == MODE_LIST )
			{		
				// Hands the chosen raw sequence to the canvas and returns there, clearing the flag
				// so that select opens the editor on the next visit.
				if( cmd == 1 )
				{
					openedFromRemoteScreen = false;
					
					if( selectedIndex >= 0 && selectedIndex < shortcuts.size() )
						Main.canvas.setShortcut((String)shortcuts.elementAt(selectedIndex));
					
					Main.canvas.showScreen(0);
				}
				
				if( cmd == 2 )
				{
					editMode = EDIT_NEW;
					showScreen(MODE_EDIT);
				}

				if( cmd == 4 )
				{
					editMode = EDIT_EXISTING;
					showScreen(MODE_EDIT);
				}

				if( cmd == 6 && selectedIndex > 0 )
					moveShortcut(selectedIndex,selectedIndex-1);
				
				// Down passes selectedIndex+2 because moveShortcut inserts the copy before
				// removing the original; e.g. row 1 moved to 3 ends at row 2.
				if( cmd == 8 && selectedIndex+1 < names.size() )
					moveShortcut(selectedIndex,selectedIndex+2);
				
				// Top and bottom pass 0 and names.size(); moving the first row to the top or the
				// last row to the bottom leaves the order unchanged but still saves.
				if( cmd == 10 )
					moveShortcut(selectedIndex,0);

				if( cmd == 12 )
					moveShortcut(selectedIndex,names.size());

				if( cmd == 14 )
					showScreen(MODE_DELETE);
					
				if( cmd == 20 )
				{
					if( openedFromRemoteScreen )
					{
						openedFromRemoteScreen = false;
						Main.canvas.showScreen(0);
					}
					else
						showScreen(MODE_PLATFORM);
				}
			}
		
			if( mode == MODE_EDIT )
			{
				if( cmd == 14 ) // Insert modifiers or F key
				{
					// Typed text is kept before leaving, since the form is rebuilt from nameText
					// and shortcutText on return.
					nameText = ((TextField)((Form)d).get(0)).getString();
					shortcutText = ((TextField)((Form)d).get(1)).getString();
					showScreen(MODE_PICK);
					return;
				}
								
				if( cmd == 10 ) // OK
				{
					nameText = ((TextField)((Form)d).get(0)).getString();
					shortcutText = ((TextField)((Form)d).get(1)).getString();
					
					// Only the name is trimmed; the sequence keeps its spaces.
					nameText = nameText.trim();
					
					// A failed check shows an alert over the form and returns, so the typed text
					// stays on screen.
					if( nameText.length() == 0 )
					{
						pendingCommand = null;
						Main.showAlert(d,
							MainMenuController.strings.get(MainMenuController.ERROR_KEY),
							MainMenuController.strings.get(MainMenuController.SC_NAME_KEY)+" "+MainMenuController.strings.get(MainMenuController.IS_EMPTY_KEY));
						return;
					}
					
					if( shortcutText.length() == 0 )
					{
						pendingCommand = null;					
						Main.showAlert(d,
							MainMenuController.strings.get(MainMenuController.ERROR_KEY),
							MainMenuController.strings.get(MainMenuController.KEY_SEQ_KEY)+" "+MainMenuController.strings.get(MainMenuController.IS_EMPTY_KEY));
						return;
					}

					// An index past the end falls back to 0; an index equal to size is allowed,
					// which for a new entry appends it.
					if( selectedIndex < 0 || selectedIndex > names.size() )
						selectedIndex = 0;
					
					// A new entry goes in at the highlighted row, pushing that row down; all three
					// vectors change together to stay aligned.
					if( editMode == EDIT_NEW )
					{
						names.insertElementAt(nameText,selectedIndex);
						shortcuts.insertElementAt(shortcutText,selectedIndex);
						codes.insertElementAt(formatShortcut(shortcutText),selectedIndex);
					}

					if( editMode == EDIT_EXISTING )
					{
						names.setElementAt(nameText,selectedIndex);
						shortcuts.setElementAt(shortcutText,selectedIndex);
						codes.setElementAt(formatShortcut(shortcutText),selectedIndex);
					}

					saveShortcuts();
				}

				// Apart from the key picker and a failed check, every command here returns to the
				// list.
				showScreen(MODE_LIST);
			}
					
			if( mode == MODE_PICK )
			{
				// Marks the edit as resumed, so showScreen(MODE_EDIT) keeps the typed text; the
				// F-key path keeps the mark until it returns too.
				editMode += 2;

				// Priority 2 is Back, which returns without adding a key.
				if( cmd != 2 )
				{					
					// The row text, already mapped for Mac, either opens the F-key screen or is
					// appended after a '#'.
					String modName = ((List)d).getString(selectedIndex);
					
					if( modName.equals(F_KEYS_LABEL) )
					{
						showScreen(MODE_FKEYS);
						return;
					}

					// The first entry lists its keys joined by '+', stored joined by '#'
					if( selectedIndex == 0 )
						modName = modName.replace('+','#');
					
					shortcutText += "#"+modName;
				}
				
				selectedIndex = savedIndex;
				showScreen(MODE_EDIT);
			}

			if( mode == MODE_DELETE )
			{
				// Yes removes the row from all three vectors and saves; Back, or an index out of
				// range, just returns to the list.
				if( cmd == 10 && selectedIndex >= 0 && selectedIndex < names.size() )
				{
					names.removeElementAt(selectedIndex);
					shortcuts.removeElementAt(selectedIndex);
					codes.removeElementAt(selectedIndex);
					saveShortcuts();
				}
				showScreen(MODE_LIST);
			}

			if( mode == MODE_FKEYS )
			{
				// The row index is 0-based, so it is raised by one and padded to two digits: row 9
				// gives "#F10" and row 0 gives "#F01".
				if( cmd != 20 )
				{					
					selectedIndex++;
					shortcutText += "#F"+(selectedIndex<10?"0":"")+selectedIndex;
				}
				
				selectedIndex = savedIndex;
				showScreen(MODE_EDIT);
			}
		}
		catch( Exception e )
		{
			Utils.reportCrash("xc"+mode+":"+cmd,this,e);
		}
	}
	
	/**
	 * Replaces the three vectors with the saved list for the current platform, or with the
	 * defaults when the store returns null. Saved data is an int count followed by that many name,
	 * sequence and code UTF strings, the layout saveShortcuts writes. On a read error the entries
	 * read so far stay and the crash is reported.
	 */
	public void reloadShortcuts()
	{
		try
		{
			names.removeAllElements();
			shortcuts.removeAllElements();
			codes.removeAllElements();
		
			byte[] data = KeyValueStore.access(10010+platform,1,null);
		
			if( data == null ) // Nothing saved: use the standard shortcuts
			{
				// Defaults get their display code computed here, while saved data already carries
				// its code.
				for( int i = 0; i < PLATFORM_SHORTCUTS[platform].length; i++ )
				{
					int pos = PLATFORM_SHORTCUTS[platform][i].indexOf(", ");
					
					if( pos == -1 )
						continue;
					
					names.addElement(PLATFORM_SHORTCUTS[platform][i].substring(0,pos));
					shortcuts.addElement(PLATFORM_SHORTCUTS[platform][i].substring(pos+2));
					codes.addElement(this.formatShortcut(PLATFORM_SHORTCUTS[platform][i].substring(pos+2)));
				}
			}
			else
			{
				ByteArrayInputStream bas = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bas);
				
				int count = in.readInt();
				
				String name = "";
				String shortcut = "";
				String code = "";
				
				for( int i = 0; i < count; i++ )
				{
					name = in.readUTF();
					shortcut = in.readUTF();
					code = in.readUTF();
					
					names.addElement(name);
					shortcuts.addElement(shortcut);
					codes.addElement(code);
				}
				
				in.close();
				bas.close();
			}
		}
		catch( Exception e )
		{
			Utils.reportCrash("xg",this,e);
		}
	}

	/**
	 * Serializes the lists for the current platform; the store is first called with mode 3, and
	 * the bytes are then written with mode 0.
	 */
	public void saveShortcuts()
	{
		try
		{
			KeyValueStore.access(10010+platform,3,null);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bas);
			
			// Writes only as many records as the shortest vector holds, so each record has all
			// three strings.
			int size = names.size();
			if( size > shortcuts.size() )
				size = shortcuts.size();
			if( size > codes.size() )
				size = codes.size();
			
			out.writeInt(size);

			for( int i = 0; i < size; i++ )
			{
				out.writeUTF((String)names.elementAt(i));
				out.writeUTF((String)shortcuts.elementAt(i));
				out.writeUTF((String)codes.elementAt(i));
			}
			
			out.flush();
			out.close();
			
			KeyValueStore.access(10010+platform,0,bas.toByteArray());
			bas.close();
		}
		catch( Exception e )
		{
			Utils.reportCrash("xs",this,e);
		}
	}	

	/**
	 * After '#', a label from TouchKeyboard.keyLabels, Cmd or Opt (matched ignoring case) becomes
	 * that label plus '-', and f or F followed by 0 or 1 and a digit becomes an F-key; other
	 * characters copy through. For example "#Cmdz" yields "Cmd-" and then, as the last character
	 * right after a modifier, "Z", giving "Cmd-Z".
	 */
	public String formatShortcut(String text)
	{
		StringBuffer sb = new StringBuffer();
		boolean space = false;
		try
		{
			int i, j;
			
			String[] mods = new String[TouchKeyboard.keyLabels.length+2];
			
			for( j = 0; j < TouchKeyboard.keyLabels.length; j++ )
				mods[j] = TouchKeyboard.keyLabels[j];
			mods[TouchKeyboard.keyLabels.length] = "Cmd";
			mods[TouchKeyboard.keyLabels.length+1] = "Opt";
			
			// j doubles as a flag: non-zero means the previous character was '#', so the current
			// one is matched as a modifier.
			for( i = 0, j = 0; i < text.length(); i++ )
			{
				if( j != 0 ) // Modifier mode
				{
					for( j = 0; j < mods.length; j++ )
						if( mods[j].length() <= text.length()-i
								&& mods[j].equalsIgnoreCase(text.substring(i, i+mods[j].length())) )
							break;
					
					if( j < mods.length ) // Modifier found
					{
						sb.append(mods[j]+"-");
						space = true;
						// Skips the rest of the label; the loop's i++ then moves past it.
						i += mods[j].length()-1;
					}
					else
					{
						space = false;
						if( i+3 <= text.length() && (text.charAt(i) == 'f' || text.charAt(i) == 'F')
								&& (text.charAt(i+1) == '0' || text.charAt(i+1) == '1')
								&& text.charAt(i+2) >= '0' && text.charAt(i+2) <= '9' )
						{
							sb.append("F"+text.substring(i+1,i+3));
							i+=2;
						}
						else
							sb.append(text.charAt(i));
					}
					// A '#' covers one token only, so modifier mode ends after it.
					j = 0;
					continue;
				}

				if(	text.charAt(i) == '#' )
					j = 1; // Modifier mode
				else if( i >= text.length()-1 && space ) // Last key right after a modifier
					sb.append(text.toUpperCase().charAt(i));
				else
					sb.append(text.charAt(i));
				// Any plain character clears space, so only a letter that directly follows a
				// modifier and ends the text is capitalised; "#Cmdab" gives "Cmd-ab".
				space = false;
			}
		}
		catch( Exception e )
		{
		}
		
		// Whatever was built before an error is still used.
		text = sb.toString();
		
		// A sequence ending on a modifier loses the trailing '-', e.g. "#Cmd" gives "Cmd".
		if( space && text.length() > 0 )
			text = text.substring(0,text.length()-1);

		// A code over 15 characters keeps the first 15 and gains "...", making 18 in all.
		if( text.length() > 15 )
			text = text.substring(0,15)+"...";
		
		return text;
	}
	
	/**
	 * Inserts a copy at to and then removes the original, so the entry ends up before the one that
	 * was at to; it then saves, selects the moved row and redraws. For [A,B,C,D] with from 2 and
	 * to 1, the insert gives [A,C,B,C,D], the original C sits at 3, removing it leaves [A,C,B,D],
	 * and row 1 is selected.
	 */
	public void moveShortcut(int from, int to)
	{
		names.insertElementAt(names.elementAt(from),to);
		shortcuts.insertElementAt(shortcuts.elementAt(from),to);
		codes.insertElementAt(codes.elementAt(from),to);
		
		// Inserting in front of the original shifted it one place right.
		if( to < from )
			from++;
		
		names.removeElementAt(from);
		shortcuts.removeElementAt(from);
		codes.removeElementAt(from);
		
		saveShortcuts();
		
		selectedIndex = to;
		
		// Removing from in front of the insert point shifted the copy one place left.
		if( to > from )
			selectedIndex--;
		
		showScreen(MODE_LIST);
	}
	
	/**
	 * On Mac (platform 2) shows Ctrl as Cmd and Alt as Opt; other names and platforms pass
	 * through.
	 */
	public String mapModifierName(String modName) // For Mac UI
	{
		if( platform == 2 )
		{
			if( modName.equals("Ctrl") )
				modName = "Cmd";
			if( modName.equals("Alt") )
				modName = "Opt";
		}
		
		return modName;
	}
	
	public void setPlatform(int plat)
	{
		platform = plat;
		reloadShortcuts();
	}
	
	/**
	 * Returns a rewritten copy of a sequence, with the chord collapsed and, on Mac, the modifier
	 * names changed.
	 */
	public String fixSpecialKeys(String text)
	{
		// Ctrl+Alt+Del in either order becomes the first special key
		text = Utils.replaceAll(text,"#Ctrl#Alt#Del","#"+TouchKeyboard.keyLabels[0]);
		text = Utils.replaceAll(text,"#Alt#Ctrl#Del","#"+TouchKeyboard.keyLabels[0]);
				
		// Neither replacement result contains "#Opt" or "#Cmd", so the two replacements cannot
		// feed each other.
		if( platform == 2 ) // Mac UI
		{
			text = Utils.replaceAll( text, "#Opt", "#Ctrl" );
			text = Utils.replaceAll( text, "#Cmd", "#Alt" );
		}
		
		return text;
	}
	
	/**
	 * Works on the caller's array itself, only on Mac, and returns that same array.
	 */
	public String[] mapModifierNames(String[] mods)
	{
		if( platform == 2 )
			for( int i = 0; i < mods.length; i++ )
			{
				if( mods[i] == "Ctrl" )
					mods[i] = "Opt";
				if( mods[i] == "Alt" )
					mods[i] = "Cmd";
			}
		
		return mods;
	}
	
	/**
	 * A '#' token naming a key label whose key code is not -1, or F01 to F12, is copied unchanged.
	 * Each other shifted symbol becomes "#shift" plus its base key, and each capital becomes
	 * "#shift" plus its lowercase form, so "A!" gives "#shifta#shift1".
	 */
	public String toShiftEncoding( String key )
	{		// Mac only: shifted symbols and capitals are written as "#shift" plus the base key
		if( platform != 2 )
			return key;
		
		StringBuffer res = new StringBuffer( key.length()*2 );
		char ch;
		
		// The table is filled once, on first use, and reused by later calls.
		if( shiftMap == null )
		{
			shiftMap = new byte[256];
			for( int i = 0; i < SHIFT_SYMBOLS.length(); i++ )
			{
				ch = SHIFT_SYMBOLS.charAt(i);

				if( ch < 0 || ch >= 256 )
					continue;

				shiftMap[ ch ] = (byte) BASE_SYMBOLS.charAt(i);
			}
		}

		for( int i = 0; i < key.length(); i++ )
		{
			ch = key.charAt(i);
			boolean done = false;
			
			// A '#' that is the last character, or whose following text matches no label or F-key,
			// is encoded as a symbol itself, giving "#shift3" since '#' is a shifted '3'.
			if( ch == '#' && i < key.length()-1 )
			{
				i++;
				
				int k;
				for( k = 0; k < TouchKeyboard.keyLabels.length && !done; k++ )
				{
					if( TouchKeyboard.keyCodes[k] != -1 && (key.length() - i) >= TouchKeyboard.keyLabels[k].length() &&
							key.substring(i,i+TouchKeyboard.keyLabels[k].length()).equalsIgnoreCase(TouchKeyboard.keyLabels[k]) )
					{
						res.append(ch);
						res.append(TouchKeyboard.keyLabels[k]);
						i += TouchKeyboard.keyLabels[k].length();
						done = true;
					}
				}
				if( !done )
				{
					for( k = 1; k < 13 && !done; k++ )
					{
						if( (key.length() - i) >= 3 &&
								key.substring(i,i+3).equalsIgnoreCase("F"+(k<10?"0":"")+k) )
						{
							res.append(ch);
							res.append(key.substring(i,i+3));
							i += 3;
							done = true;
						}
					}
				}
				// Undoes the i++ above so that the loop's own i++ lands just past a matched token,
				// or just past an unmatched '#'.
				i--;
			}
			
			if( !done )
			{
				// Shifted symbols come out as their base key after "#shift", e.g. '?' as
				// "#shift/".
				if( ch >= 0 && ch < 256 && shiftMap[ch] != 0 )
				{
					res.append("#shift");
					res.append( (char)(shiftMap[ch]&0xFF) );
				}
				else
				{
					// Characters that lowercasing leaves unchanged, such as digits and lowercase
					// letters, pass through as they are.
					String passCh = ch+"";
					if( passCh.equals(passCh.toLowerCase()) )
						res.append(ch);
					else
						res.append("#shift"+(ch+"").toLowerCase());
				}
			}
		}
		
		return res.toString();
	}
}
