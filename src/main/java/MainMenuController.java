/*
 * Runs the menu side of a MIDlet remote-desktop client. It builds each LCDUI screen, reacts to
 * soft-key commands and form edits, and keeps address book and setup data in two KeyValueStore
 * instances. showScreen builds the Displayable for a screen id, using screenMode or infoState to
 * pick a variant, and records it as currentScreen. commandAction passes each command to
 * CommandMenu and then to handleEvent, which dispatches on currentScreen and the command's
 * priority. A connection runs on its own thread in run(), which calls commandAction(null, null)
 * when the session ends. Registration requests go out through startRegistration, and the replies
 * come back through handleReply and handleEvent as queued messages shown one per screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MainMenuController implements CommandListener, Runnable, ItemStateListener
{

	public static final String VERSION = "1.3.5";

	public static final String EMPTY_TEXT_A = "";
	public static final String EMPTY_TEXT_B = "";

	public static final String EMPTY_TEXT_C = "";

	public static final String UPDATES_URL = "http://wap.vendor.example/updates.php";
	public static String extraText = "";
	public static String localeSuffix = "";
	public static final String EMPTY_TEXT_D = "";

	public static final String REMOTE_URL = "http://wap.vendor.example/java/remote.php";


	public static String primaryHost;
	public static String secondaryHost;
	public static int phoneVendor = 0;
	public static int phoneModel = 0;

	public static final int SCREEN_ADDRESS_BOOK = 1;
	public static final int SCREEN_ENTRY_EDIT = 2;

	public static final int SCREEN_EXTRA = 3;

	public static final int STATE_LIST_ONE = 1;

	public static boolean sonyFlag = false;

	public static boolean sonyLegacyFlag = false;

	public static final int SETUP_DESK_ORIENTATION = 2;
	public static final int SETUP_FULL_DESK = 3;

	/**
	 * The registration fetch in progress. startRegistration sets it, and Cancel on the connecting
	 * screen clears it after passing true to its startThread.
	 */
	public static retryAllowed activeConnectTask = null;

	public static boolean enabledFlag = true;

	/**
	 * True while the last registration request carried a licence code and false for a trial
	 * request. It decides whether the main menu offers Registration and whether a connection first
	 * passes through the unregistered notice (info state 6).
	 */
	public static boolean licensed = false;
	public static String licenceCodeValue = "";
	public static String lastLicence = "";
	public static boolean needsRegistration;
	public static boolean retryAllowed = true;

	static int SCREEN_MAIN = 0;

	static int SCREEN_ENTRY = 1;

	static int SCREEN_INFO = 2;

	static int SCREEN_OPTIONS = 3;

	static int SCREEN_TRAFFIC = 4;

	static int SCREEN_REGISTER = 5;

	static int SCREEN_STATS = 6;

	static int SCREEN_CONNECTING = 7;

	static int SCREEN_ERROR = 14;

	static int SCREEN_SECURITY = 15;

	static int SCREEN_LAST = 16;

	/**
	 * On the options screen, 255 selects the setup list. Any other value selects a settings form
	 * equal to the list row that opened it: 0 master password, 1 key codes, 2 desk orientation, 3
	 * full desk, 5 others.
	 */
	public int screenMode;

	/**
	 * Chooses what SCREEN_INFO shows and how handleCommand reacts to it: 0 connecting, 1
	 * connection error, 5 and 6 notices, 7 MIDP-1 message, 9 master password prompt, 10 and 11
	 * reset confirmation, 12 queued registration messages, 13 delete confirmation, 19 connect
	 * password prompt, 20 reminder, 21 device and support info.
	 */
	public int infoState = -1;

	/**
	 * 1 when the entry form edits the address at listIndex, 0 when it creates a new one.
	 */
	public int editMode;

	/**
	 * Set to 0 when the setup list is opened from the main list and to 1 when it is opened from
	 * the register screen, so that Back returns to the screen it came from.
	 */
	public int settingsPage;

	/**
	 * Set to 1 when the register screen is opened from the main menu, which gives it a Back
	 * command. Otherwise the screen offers Trial and Setup instead.
	 */
	public int regStep;

	public static String SETUP_KEY = "Setup";

	public static String ADDRESS_BOOK_KEY = "AddressBook";
	public static String NEW_ADDRESS_KEY = "NewAddress";
	public static String HOST_KEY = "Host";
	public static String PASSWORD_KEY = "Password";
	public static String USERNAME_KEY = "Username";
	public static String CONNECT_KEY = "Connect";
	public static String DISCONNECT_KEY = "Disconnect";
	public static String DOMAIN_KEY = "Domain";
	public static String EXIT_KEY = "Exit";
	public static String BACK_KEY = "Back";
	public static String CANCEL_KEY = "Cancel";
	public static String SAVE_KEY = "Save";
	public static String DESK_SIZE_KEY = "DeskSize";
	public static String CONNECT_TO_KEY = "ConnectTo";
	public static String PLEASE_WAIT_KEY = "PleaseWait";
	public static String EMPTY_ACTION_KEY = "";
	public static String KEYBOARD_KEY = "Keyboard";
	public static String SEND_KEY = "Send";
	public static String HELP_KEY = "Help";
	public static String SCROLL_KEY = "Scroll";
	public static String MOUSE_KEY = "Mouse";
	public static String SEND_KEY_CMD = "SendKey";
	public static String KEYS_PREFIX = "Keys";
	public static String INSERT_KEY_KEY = "InsertKey";
	public static String DELETE_KEY = "Delete";
	public static String ADDRESS_KEY = "Address";
	public static String REGISTRATION_KEY = "Registration";
	public static String CUSTOM_KEY = "Custom";
	public static String FIELD_KEY = "Field";
	public static String EXCEPTION_KEY = "Exception";
	public static String REGISTER_KEY = "Register";
	public static String ABOUT_KEY = "About";
	public static String ERROR_KEY = "Error";
	public static String EMPTY_TITLE_KEY = "";
	public static String UNREG_KEY = "Unreg";
	public static String CONNECTION_KEY = "Connection";
	public static String DEVICE_KEY = "Device";
	public static String CLEAR_KEY = "Clear";

	public static String EMPTY_PREFIX_KEY = "";

	public static String EMPTY_SUFFIX_KEY = "";

	public static String MAGNIFIER_KEY = "Magnifier";
	public static String ZOOM_IN_KEY = "ZoomIn";
	public static String ZOOM_OUT_KEY = "ZoomOut";
	public static String TRAFFIC_KEY = "Traffic";
	public static String INCOMING_KEY = "Incoming";
	public static String OUTGOING_KEY = "Outgoing";
	public static String BIT_CACHE_KEY = "BitCach";
	public static String DIR_IN_KEY = "DirIn";
	public static String FULL_DESK_KEY = "FullDesk";
	public static String ENTER_PASS_KEY = "EnterPass";
	public static String RESET_SETTINGS_KEY = "ResetSett";
	public static String ATTENTION_KEY = "Attention";
	public static String INCORRECT_FIELD_KEY = "IncorrectField";
	public static String EDIT_KEY = "Edit";
	public static String REG_KEY = "RegKey";
	public static String TRIAL_KEY = "Trial";
	public static String INFO_KEY = "Info";
	public static String RECONNECT_KEY = "Reconnect";
	public static String TEXT_CURSOR_KEY = "TextCur";
	public static String YES_KEY = "Yes";
	public static String EMPTY_KEY_B = "";
	public static String SURE_KEY = "Sure";
	public static String DETAILS_KEY = "Details";
	public static String CLOSE_KEY = "Close";
	public static String DEL_ACCOUNT_KEY = "DelAccount";
	public static String PROTOCOL_KEY = "Protocol";
	public static String SUPPORT_KEY = "Support";
	public static String SENT_LOG_KEY = "SentLog";
	public static String AUTOCONFIG_KEY = "Autoconfig";
	public static String REMINDING_KEY = "Reminding";
	public static String OPEN_GUIDE_KEY = "OpenGuide";
	public static String UPDATES_KEY = "Updates";
	public static String LANGUAGE_KEY = "Language";
	public static String GUIDE_KEY = "Guide";
	public static String NONE_KEY = "None";
	public static String PLUGINS_KEY = "Plugins";
	public static String SECURITY_KEY = "Security";
	public static String SCROLL_OFF_KEY = "ScrollOff";
	public static String SCROLL_ON_KEY = "ScrollOn";
	public static String TEXT_CUR_ON_KEY = "TextCurOn";
	public static String TEXT_CUR_OFF_KEY = "TextCurOff";
	public static String SHORTCUTS_KEY = "Shortcuts";
	public static String ADD_NEW_KEY = "AddNew";
	public static String MOVE_UP_KEY = "MoveUp";
	public static String MOVE_DOWN_KEY = "MoveDown";
	public static String MOVE_TOP_KEY = "MoveTop";
	public static String MOVE_BOTTOM_KEY = "MoveBott";
	public static String SC_NAME_KEY = "SCName";
	public static String KEY_SEQ_KEY = "KeySeq";
	public static String ADD_KEY_KEY = "AddKey";
	public static String IS_EMPTY_KEY = "IsEmpty";
	public static String BUY_NOW_KEY = "BuyNow";
	public static String EMPTY_KEY_C = "";
	public static String SELECT_KEY = "Select";
	public static String OTHERS_KEY = "Others";
	public static String LOGO_OFF_KEY = "LogoDOff";
	public static String MICROEDITION_PROP = "microedition";
	public static String PROFILES_PROP = "profiles";
	public static String PLATFORM_PROP = "platform";
	public static String DESK_OR_KEY = "DeskOr";
	public static String SSH2_LABEL = "SSH2";
	public static String ELLIPSIS = "...";
	public static String EMPTY_TEXT_E = "";

	public Main mainMidlet = null;

	/**
	 * showScreen sets this to true and handleCommand clears it before dispatching. A main-list
	 * command therefore starts a connection only if no earlier branch in the same call already
	 * moved to another screen.
	 */
	public boolean screenChanging = false;

	public boolean initialized = false;

	public boolean securitySaved;

	public int previousScreen = -1;

	public int currentScreen = -1;

	/**
	 * The row selected in the last List that issued a command, used to index addressKeys. During
	 * code entry on the register screen it is set to step numbers 2 to 5, so the crash report from
	 * handleCommand shows how far validation got.
	 */
	public int listIndex;

	/**
	 * The setup list row that opened the current settings form. It is restored as the selection
	 * when the form closes.
	 */
	public int setupListIndex;

	/**
	 * Byte counters for the current session only. run() zeroes them at the start and adds them to
	 * the stored totals at the end.
	 */
	public static int trafficIn = 0;

	public static int trafficOut = 0;

	public Displayable screen = null;

	/**
	 * The half-edited entry form kept while the security form is open. showScreen(SCREEN_ENTRY)
	 * shows it again, so typed values survive the detour, and then clears it.
	 */
	public Displayable pendingEntryForm = null;

	public String screenTitle;

	public String screenText;

	/**
	 * Stored token string of the entry being connected. Its tokens are 0 host, 1 password, 2
	 * description, 3 plugin, 4 plugin settings, 5 shortcut platform and 6 colour depth; 0, 1 and 4
	 * are encrypted.
	 */
	public String selectedEntry = "";

	/**
	 * The message to show after a session ends. It is null when nothing is to be reported.
	 */
	public String lastError = "";

	/**
	 * Master password in plain text. The two-argument crypt derives its cipher key from it; an
	 * empty value still works because the bundled key bytes are mixed in.
	 */
	public String masterKey = "";

	/**
	 * Text shown by the Details command. In info state 12, the value BUY_NOW_KEY is a marker that
	 * adds a Buy Now command instead.
	 */
	public String detailText = "";

	/**
	 * Replaces the "<>" placeholder in the unregistered notice of info state 6. It is filled from
	 * the serial field of a trial reply.
	 */
	public String bankInfo = "";

	public String vncPassword;

	/**
	 * The stored value of the entry when its form opened, or the empty start value for a new one.
	 * handleItemChange compares the form against it to decide whether Save is needed.
	 */
	public String editedEntry;

	public String editedHost;

	public String editedPassword;

	/**
	 * Cipher key derived by crypt(text, key, encrypt). Once set, it is reused and the key argument
	 * is ignored until it is reset to null, which is why re-encoding clears it around each change
	 * of key.
	 */
	public byte[] cachedKey = null;

	public static LocaleStrings strings;

	public KeyValueStore settingsStore = null;

	public KeyValueStore addressStore = null;

	/**
	 * Record keys of the address book, in the same order as the rows of the main list.
	 */
	public Vector addressKeys;

	private AppConfig splash = null;

	public Command cancelConnectCommand;

	public Command saveCommandSettings;

	public Command saveCommandEntry;

	private StringItem connectingItem;

	private TextField passwordField;

	/**
	 * Security plugin index as shown in the security choice group: 0 none, 1 and 2 the two plugin
	 * types, 3 SSH2. Values read from entries outside 0 to 4 are forced to 0.
	 */
	public int selectedPlugin;

	/**
	 * Plain plugin settings as tokens 0 host, 1 username and 2 password, used only by SSH2. An
	 * entry without settings gets the literal "0 0 0 ".
	 */
	public String pluginSettings = null;

	public ShortcutEditor shortcutEditor;

	/**
	 * Number of automatic retries made by handleReply for reply code 100. After three the reply is
	 * handled normally.
	 */
	public static int trialRetries = 0;

	/**
	 * Index, from 0 to 3, of the next server and port pair that startRegistration will use. It is
	 * advanced after every request.
	 */
	public static int serverIndex;

	/**
	 * Holds the percent-encoded URL of the last registration request.
	 */
	private static String registrationReply = "";

	public Command saveCommandSecurity = null;



	/**
	 * Sets up the controller once per instance. It checks the profile, detects the phone, writes
	 * first-run defaults, guards against a clock set backwards and loads the list-menu preference.
	 * The splash is marked ready at the end even if setup threw.
	 */
	public MainMenuController(Main mainMidlet)
	{

		try
		{
			this.mainMidlet = mainMidlet;

			// A MIDP-1 device gets only a message screen. Info state 7 exits the app on any
			// command, and the rest of the setup is skipped.
			if (isMidp1())
            {
				strings = new LocaleStrings("", false);
				infoState = 7;
				screenTitle = "";
				screenText = strings.get("OnlyMIDP2");
				showScreen(SCREEN_INFO);
				return;
			}

			// initialized starts false and is set inside this block, so the block runs once per
			// instance.
			if (!initialized)
            {
				String platform = getSystemProperty(PLATFORM_PROP);

				if (platform != null)
				{

					// The checks are case-insensitive substring tests. The vendor and model codes
					// picked here later choose soft-key codes, command types and which
					// registration commands are offered.
					if (platform.toLowerCase().indexOf("nokia") != -1)
					{
						phoneVendor = 1;

						if (platform.indexOf("7710") != -1)
						{
							phoneModel = 2;
						}
					}

					if (platform.toLowerCase().indexOf("sonyericsson") != -1)
					{
						phoneVendor = 2;
						if (platform.toLowerCase().indexOf("") != -1
								|| platform.toLowerCase().indexOf("") != -1
								|| platform.toLowerCase().indexOf("") != -1
								|| platform.toLowerCase().indexOf("") != -1
								|| platform.toLowerCase().indexOf("") != -1)
						{
							sonyLegacyFlag = true;
							sonyFlag = true;
						}
						// phoneModel 1 enables the two remapped key codes in mapKeyCode and the
						// -42 soft-key code below.
						if (platform.toLowerCase().indexOf("sonyericssonp") != -1)
						{
							phoneModel = 1;
						}
					}
				}

				splash = new AppConfig();

				this.shortcutEditor = new ShortcutEditor();

				this.initialized = true;
				this.settingsStore = new KeyValueStore(SETUP_KEY, 0);

				// Any nonzero LOGO_OFF_KEY value suppresses the start logo by setting its display
				// time to zero.
				if (this.settingsStore.getInt(LOGO_OFF_KEY) != 0)
				{
					this.splash.showMillis = 0L;
				}

				strings = new LocaleStrings("", false);
				this.addressStore = new KeyValueStore(ADDRESS_BOOK_KEY, 1000);

				try
				{

					// first start: store install stamps and default soft key codes
					if (this.settingsStore.getInt(EMPTY_TEXT_A) == 0)
					{
						// The current time in seconds with its first two digits removed, so
						// 1234567890 becomes "34567890". The stored string combines the
						// millisecond remainder (0 to 999), EMPTY_TEXT_C and these digits.
						String timeStamp = Utils.intToString((int) (System
								.currentTimeMillis() / 1000L));
						if (timeStamp.length() > 2)
						{
							timeStamp = timeStamp.substring(2);
						}
						this.settingsStore.putString(EMPTY_TEXT_B,
								(int) (System.currentTimeMillis() % 1000L)
										+ EMPTY_TEXT_C
										+ timeStamp);
						this.settingsStore.putString(EMPTY_TEXT_D,
								Long.toString(System.currentTimeMillis()));

						// The two values become the stored soft-key codes Keys-1 and Keys-2, which
						// run() passes to ScreenCanvas. The checks run in order, so a null
						// platform overrides the Siemens values, and a Sony Ericsson P model ends
						// up with -6 and -42.
						int offsetA = 0;
						int offsetB = 0;

						if (Utils.classExists("com.siemens.mp.io.File"))
						{
							offsetA = -4;
							offsetB = -26;
						}
						if (platform == null)
						{
							offsetA = -21;
							offsetB = -22;
						}
						else if (phoneVendor == 2 || phoneVendor == 1)
						{
							offsetA = -6;
							offsetB = -5;

							if (phoneModel == 1)
							{
								offsetB = -42;
							}
						}

						this.settingsStore
								.putInt(KEYS_PREFIX + "-2", offsetB);
						this.settingsStore
								.putInt(KEYS_PREFIX + "-1", offsetA);
					}
				}
				catch (Exception ex)
				{
				}

				// The stored last-start time is compared with the current time. A smaller current
				// time means the clock went back, and then the EMPTY_TEXT_C setting is blanked;
				// the stamp is updated either way.
				String emptyKey = "";
				int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
				if (nowSeconds < this.settingsStore.getInt(emptyKey))
				{
					this.settingsStore.putString(EMPTY_TEXT_C, "");
				}
				this.settingsStore.putInt(emptyKey, nowSeconds);
			}

			// On first use the list-menu preference is stored from the detected sonyFlag, and Sony
			// Ericsson phones get Keys1 set to -8. On later starts the stored value overrides
			// detection, so the Others settings form controls the flag.
			if (this.settingsStore.getString(EMPTY_KEY_C).length() == 0)
			{
				if (phoneVendor == 2)
				{
					this.settingsStore.putInt(
							KEYS_PREFIX + "1", -8);
				}
				this.settingsStore.putInt(EMPTY_KEY_C, sonyFlag ? 1 : 0);
			}
			else
			{
				if (this.settingsStore.getInt(EMPTY_KEY_C) == 1)
				{
					sonyFlag = true;
				}
				else
				{
					sonyFlag = false;
				}
			}
			// Copies entries 0 and 4 of AppConfig.hosts.
			primaryHost = AppConfig.hosts[0];
			secondaryHost = AppConfig.hosts[4];

		}
		catch (Exception ex)
		{
			Utils.reportCrash(EMPTY_TEXT_E, this, ex);
		}

		// Runs outside the try, so the splash is released even after a startup crash has been
		// reported.
		if (this.splash != null)
		{
			this.splash.ready = true;
		}
	}

	/**
	 * Decides what follows start-up or a registration step. The choice values are -1 at start, 0
	 * after the master password matched, 1 to skip the counter checks and 2 after the reminder. -1
	 * with a stored password hash asks for it (info 9), and a match there calls back with 0. At 0
	 * or below, a start counter is bumped and may blank the stored code, which leads to the
	 * register screen. Unless reminders are off, 1 or below shows the reminder, whose OK calls
	 * back with 2. The flow ends at the main list, or at a new entry form when the address book is
	 * empty.
	 */
	public void checkRegistration(int choice)
	{


		needsRegistration = true;

		if (choice == -1
				&& this.settingsStore.getString(ENTER_PASS_KEY).length() > 0)
		{
			this.infoState = 9;
			screenTitle = EMPTY_TEXT_A;
			screenText = ENTER_PASS_KEY;
			showScreen(SCREEN_INFO);
			return;
		}

		if (choice <= 0)
		{

			String emptyKey = EMPTY_TEXT_A;
			int count = this.settingsStore.getInt(emptyKey) + 1;
			this.settingsStore.putInt(emptyKey, count);

			// The limit is 16 plus the low three bits of the current second, so it varies between
			// 16 and 23 from call to call.
			if (count >= 16 + (((int) (System.currentTimeMillis() / 1000L)) & 7))
			{
				this.settingsStore.putString(EMPTY_TEXT_C, "");
			}


			if (this.settingsStore.getString(EMPTY_TEXT_C).length() == 0)
			{

				this.regStep = 0;
				showScreen(SCREEN_REGISTER);
				return;
			}

			int lastTime = this.settingsStore.getInt(EMPTY_TEXT_D);
			// When the stored time is more than 600000 seconds old (about 6.9 days), the stored
			// code is checked again with the server. retryAllowed set to false suppresses the
			// success message for this check.
			if ((int) (System.currentTimeMillis() / 1000L) - lastTime > 600000)
			{
				retryAllowed = false;
				trialRetries = 0;
				startRegistration(this.settingsStore.getString(EMPTY_TEXT_C));
				return;
			}
			licensed = true;
			choice = 1;
		}

		// REMINDING_KEY is set to 1 by the "no reminder" box of info state 20.
		if (choice <= 1 && this.settingsStore.getInt(REMINDING_KEY) != 1)
		{
			this.infoState = 20;
			screenTitle = EMPTY_TEXT_A;
			showScreen(SCREEN_INFO);
			return;
		}

		Vector names = new Vector();
		Vector ids = new Vector();
		// loadEntries fills ids and names in parallel. Only the count is used here.
		this.addressStore.loadEntries(ids, names);

		if (names.size() == 0)
		{
			this.editMode = 0;
			showScreen(SCREEN_ENTRY);
		}
		else
		{
			showScreen(SCREEN_MAIN);

		}
	}

	/**
	 * Body of the connection thread started by startConnect. It decrypts the target, adds the
	 * default port when none is given, reads the plugin, platform and colour tokens, and calls
	 * connect, which returns null on success or a message. On success it shows ScreenCanvas and
	 * blocks in processMessages until the session ends. It always finishes by saving traffic
	 * totals, calling Main.finishSession and handing control back through commandAction(null,
	 * null).
	 */
	public void run()
	{

		String result;
		try
		{
			this.detailText = EMPTY_TEXT_A;
			trafficOut = 0;
			trafficIn = 0;
			int deskOrValue = this.settingsStore.getInt(DESK_OR_KEY);
			String target = crypt(Utils.getTokenAt(0, this.selectedEntry),
					this.masterKey, false);

			if (target.indexOf(":") == -1)
			{
				target = target + ":" + Globals.defaultPort;
			}

			// The stored flag is kept inverted: FULL_DESK_KEY false means full desk is on. The
			// options checkbox uses the same inversion.
			boolean fullDesk = !this.settingsStore
					.getBoolean(FULL_DESK_KEY);

			Main.client = new VncClient();
			VncClient.verbose = true;
			this.selectedPlugin = Utils.parseIntSafe(Utils.getTokenAt(
					3, this.selectedEntry));

			if (this.selectedPlugin < 0) {
				this.selectedPlugin = 0;
			}
			int platform = Utils.parseIntSafe(Utils.getTokenAt(5,
					this.selectedEntry));
			if (platform < 0) {
				platform = 0;
			}
			this.shortcutEditor.setPlatform(platform);
			this.pluginSettings = crypt(Utils.getTokenAt(4,
					this.selectedEntry), this.masterKey, false);
			String d = Main.client.connect(target, this.vncPassword, Utils
					.getTokenAt(0, this.pluginSettings), Utils
					.getTokenAt(1, this.pluginSettings), Utils
					.getTokenAt(2, this.pluginSettings),
					this.selectedPlugin, this.connectingItem,
					Utils.parseIntSafe(Utils
							.getTokenAt(6, this.selectedEntry)) == 24 ? 24
							: 8);

			if (d == null) {
				try {
					Main.show(Main.canvas = new ScreenCanvas(
							this.mainMidlet,
							this,
							this.settingsStore
									.getInt(KEYS_PREFIX + "-1"),
							this.settingsStore
									.getInt(KEYS_PREFIX + "-2"),
							deskOrValue, fullDesk));
					Main.canvas.modifierLabels = this.shortcutEditor
							.mapModifierNames(Main.canvas.modifierLabels);
					Main.canvas.specialLabels = this.shortcutEditor
							.mapModifierNames(Main.canvas.specialLabels);
				} catch (Exception ex) {
				}

				result = Main.client.processMessages();

			} else {

				result = d; 
			}

		}
		catch (Exception ex) {
			result = "Run " + ex;
		}

		// The message is kept only while Main.client.running is still set. Otherwise lastError is
		// null, and handleCommand returns straight to the main list.
		if (result != null && Main.client.running) {
			this.lastError = result;
		} else {
			this.lastError = null;
		}

		this.settingsStore.putInt(INCOMING_KEY, this.settingsStore.getInt(INCOMING_KEY) + trafficIn);
		this.settingsStore.putInt(OUTGOING_KEY, this.settingsStore.getInt(OUTGOING_KEY) + trafficOut);
		VncClient.verbose = false;
		Main.finishSession();
		// Null command and displayable tell handleCommand that the session has ended.
		commandAction(null, null);
	}

	/**
	 * Builds the Displayable for screenId in this.screen. screenMode and infoState choose
	 * variants, and command priorities match the cases in handleCommand. At the end the screen is
	 * shown, Exit (priority 127) is added where offered, currentScreen is updated and this
	 * controller becomes the command listener. Any exception is reported with the screen id and
	 * listIndex.
	 */
	public void showScreen(int screenId)
	{
		try
		{
			screenChanging = true;

			if (screenId == SCREEN_MAIN)
			{

				reserved(0, false);

				List list = new List(strings.get(ADDRESS_BOOK_KEY), List.IMPLICIT);
				this.screen = list;

				Vector entries = new Vector();
				this.addressKeys = new Vector();
				// Keys and entries are loaded in parallel, so list row n belongs to addressKeys
				// element n.
				this.addressStore.loadEntries(this.addressKeys, entries);

				for (int index = 0; index < entries.size(); index++)
				{
					String entry = (String) entries.elementAt(index);

					if (Utils.getTokenAt(2, entry).length() > 0)
					{
						list.append(
								Utils.getTokenAt(2, entry)
										+ " ("
										+ crypt(
												Utils.getTokenAt(
														0, entry),
												this.masterKey,
												false) + ")", null);
					}
					else
					{
						list.append(crypt(Utils.getTokenAt(0, entry),
								this.masterKey, false), null);
					}
				}

				// Connect is also the list's select command, with priority 1. handleCommand has no
				// branch for priority 1 on this screen, so it reaches the final block that
				// connects to the selected row.
				if (this.addressStore.entryList.size() > 0)
				{

					CommandMenu.setSelectCommand(list, CommandMenu
							.addLocalizedCommand(this.screen, CONNECT_KEY, EMPTY_TEXT_A, Command.ITEM, 1));
					CommandMenu.addLocalizedCommand(this.screen, EDIT_KEY, EMPTY_TEXT_A, Command.ITEM, 2);
					CommandMenu.addLocalizedCommand(this.screen, DELETE_KEY, EMPTY_TEXT_A, Command.ITEM, 5);
				}
				// Priorities 2 edit, 4 new, 5 delete, 7 traffic, 8 setup, 9 registration and 14
				// about are read by the SCREEN_MAIN branch of handleCommand.
				CommandMenu.addAltCommand(this.screen, NEW_ADDRESS_KEY, "New", Command.ITEM, 4);
				CommandMenu.addCommand(this.screen, TRAFFIC_KEY, Command.ITEM, 7);
				CommandMenu.addCommand(this.screen, SETUP_KEY, Command.ITEM, 8);

				if (!licensed)
				{
					CommandMenu.addCommand(this.screen, REGISTRATION_KEY, Command.ITEM, 9);
				}

				CommandMenu.addCommand(this.screen, ABOUT_KEY, Command.ITEM, 14);

				if (this.listIndex >= 0 && this.listIndex < list.size())
				{
					list.setSelectedIndex(this.listIndex, true);
				}
			}

			if (screenId == SCREEN_ENTRY)
			{
				String value = EMPTY_TEXT_A;
				StringItem item = null;

				// returning from the security form: reuse the pending entry form
				if (this.pendingEntryForm != null)
				{
					this.screen = this.pendingEntryForm;
					this.pendingEntryForm = null;
					// Plugin and settings are read from the entry as it was when the form opened,
					// not from the security form. Save is added when the security form changed
					// either of them.
					int plugin = Utils
							.parseIntSafe(Utils.getTokenAt(3, this.editedEntry));

					if (plugin > 4 || plugin < 0) {
						plugin = 0;
					}

					value = crypt(Utils.getTokenAt(4, this.editedEntry),
							this.masterKey, false);

					if (value.equals(EMPTY_TEXT_A))
					{
						value = EMPTY_TEXT_A;
					}

					if (this.selectedPlugin != plugin
							|| !value.equals(this.pluginSettings))
					{

						if (this.saveCommandEntry == null)
						{
							this.saveCommandEntry = CommandMenu
									.addCommand(this.screen, SAVE_KEY, Command.ITEM, 6);
						}
					}

					// Item 4 of the entry form is the security label. The form layout is 0 host, 1
					// password, 2 description, 3 shortcuts, 4 security label, 5 colour depth, and
					// handleItemChange and the save code both rely on these indices.
					item = (StringItem) ((Form) this.screen).get(4);
				}
				else
				{
					value = EMPTY_TEXT_A;
					if (this.editMode == 1)
					{
						String key = (String) this.addressKeys
								.elementAt(this.listIndex);
						value = this.addressStore.getString(key);
					}
					else
					{
						// For a new entry, host and password start out empty, so handleItemChange
						// treats any typed text as a change.
						this.editedHost = this.editedPassword = EMPTY_TEXT_A;
					}

					this.editedEntry = value;
					Form form = new Form(strings.get(ADDRESS_KEY));
					String key = strings.get(HOST_KEY) + ":";
					String hostValue;

					if (this.editMode == 1)
					{
						hostValue = crypt(Utils.getTokenAt(0, value),
								this.masterKey, false);
						this.editedHost = hostValue;
					}
					else
					{
						hostValue = EMPTY_TEXT_A;
					}

					form.append(new TextField(key, hostValue, 255, TextField.ANY));
					String passKey = strings.get(PASSWORD_KEY) + ":";
					String passValue;

					if (this.editMode == 1)
					{
						passValue = crypt(Utils.getTokenAt(1, value),
								this.masterKey, false);
						this.editedPassword = passValue;
					}
					else
					{
						passValue = EMPTY_TEXT_A;
					}

					form.append(new TextField( passKey, passValue, 255, TextField.PASSWORD));
					form.append(new TextField(
							strings.get("Desc") + ":",
							this.editMode == 1 ? Utils.getTokenAt(2, value)
									: EMPTY_TEXT_A, 255, TextField.ANY));
					ChoiceGroup group = new ChoiceGroup(strings
							.get(SHORTCUTS_KEY), ChoiceGroup.EXCLUSIVE,
							ShortcutEditor.PLATFORM_NAMES, null);
					int typeIndex = Utils.parseIntSafe(Utils.getTokenAt(5,
							value));

					// Only shortcut indices 0 to 2 are applied. Any other stored value leaves the
					// group at its default selection.
					if (typeIndex < 3 && typeIndex >= 0)
					{
						group.setSelectedIndex(typeIndex, true);
					}

					form.append(group);

					// A freshly built form starts with no Save command and no saved security
					// change.
					this.saveCommandEntry = null;
					this.securitySaved = false;
					this.selectedPlugin = Utils.parseIntSafe(Utils
							.getTokenAt(3, value));

					if (this.selectedPlugin > 4 || this.selectedPlugin < 0) {
						this.selectedPlugin = 0;
					}

					this.pluginSettings = crypt(Utils.getTokenAt(4, value),
							this.masterKey, false);

					if (this.pluginSettings.equals(EMPTY_TEXT_A))
					{
						this.pluginSettings = "0 0 0 ";
					}

					form.append(item = new StringItem(strings.get(SECURITY_KEY) + ":", EMPTY_TEXT_A));
					ChoiceGroup group1 = new ChoiceGroup(strings
							.get("ColourLevel"), ChoiceGroup.EXCLUSIVE);
					group1.append(strings.get(EMPTY_TEXT_A), null);
					group1.append(strings.get(EMPTY_TEXT_B), null);

					// Colour index 1 means 24 bits and is selected only when token 6 is exactly
					// "24". Otherwise index 0 stays selected and stands for 8.
					if (Utils.getTokenAt(6, value).equals("24"))
					{
						group1.setSelectedIndex(1, true);
					}

					form.append(group1);
					this.saveCommandSecurity = null;
					this.screen = form;
					form.setItemStateListener(this);

					// Back and Cancel both have priority 9. handleCommand saves only on priority 6
					// and returns to the main list for anything else.
					if (this.editMode == 1)
					{
						CommandMenu.addCommand(this.screen, BACK_KEY, Command.BACK, 9);
					}
					else
					{
						CommandMenu
								.addCommand(this.screen, CANCEL_KEY, Command.CANCEL, 9);
					}

					CommandMenu.addCommand(this.screen, SECURITY_KEY, Command.ITEM, 11);
				}

				String label = EMPTY_TEXT_A;

				// Plugin 4, or any other value without a case, leaves the label at EMPTY_TEXT_A.
				switch (this.selectedPlugin)
				{
				case 0:
					label = strings.get(NONE_KEY);
					break;
				case 1:
					label = strings.get("MSRC4Plugin");
					break;
				case 2:
					label = strings.get("ARC4Plugin");
					break;
				case 3:
					label = SSH2_LABEL;
				}

				if (item != null)
				{
					item.setText(label);

				}
			}

			// The security form has one choice group whose index equals selectedPlugin. Three SSH2
			// text fields are added only for index 3, and a form size of 4 is the sign, used
			// elsewhere, that the SSH2 fields are present.
			if (screenId == SCREEN_SECURITY)
			{
				this.saveCommandSettings = null;

				Form form = new Form(strings.get(SECURITY_KEY));
				this.screen = form;
				ChoiceGroup group = new ChoiceGroup(EMPTY_TEXT_A, ChoiceGroup.EXCLUSIVE);
				group.append(strings.get(NONE_KEY), null);
				group.append(strings.get("MSRC4Plugin"), null);
				group.append(strings.get("ARC4Plugin"), null);
				group.append(SSH2_LABEL, null);
				form.append(group);
				this.saveCommandSecurity = null;
				group.setSelectedIndex(this.selectedPlugin, true);

				if (this.selectedPlugin == 3)
				{
					form.append(new TextField(SSH2_LABEL + " "
							+ strings.get(HOST_KEY)
							+ ":", Utils.getTokenAt(0,this.pluginSettings), 255, TextField.ANY));
					form.append(new TextField( SSH2_LABEL + " "
							+ strings.get(USERNAME_KEY)
							+ ":", Utils.getTokenAt(1,this.pluginSettings), 255, TextField.ANY));
					form.append(new TextField( SSH2_LABEL + " "
							+ strings.get(PASSWORD_KEY)
							+ ":", Utils.getTokenAt(2,this.pluginSettings), 255, TextField.PASSWORD));
				}

				form.setItemStateListener(this);
				CommandMenu.addCommand(this.screen, BACK_KEY, Command.BACK, 9);
			}

			if (screenId == SCREEN_OPTIONS)
			{

				if (screenMode == 255)
				{
					// Up to four localized rows, under keys built from EMPTY_TEXT_A and the row
					// number, are added until one is missing or has two characters or fewer.
					// Shortcuts, Others and Updates follow. handleCommand treats row 4 as
					// Shortcuts and row 6 as Updates, which matches only when all four rows are
					// present.
					List list = new List(strings.get(SETUP_KEY), List.IMPLICIT);
					int index = 0;
					int count = 4;

					String value;
					while (index < count
							&& (value = strings.get(EMPTY_TEXT_A + index++)) != null
							&& value.length() > 2)
					{
						list.append(value, null);
					}
					list.append(strings.get(SHORTCUTS_KEY), null);

					list.append(strings.get(OTHERS_KEY), null);
					list.append(strings.get(UPDATES_KEY), null);
					this.screen = list;
					CommandMenu.addPlainCommand(this.screen, BACK_KEY, Command.BACK, 9);

					if (this.listIndex > 0 && this.listIndex < list.size())
					{
						list.setSelectedIndex(this.listIndex, true);
					}
				}
				else
				{

					this.saveCommandSecurity = null;

					Form form = new Form(strings.get(this.screenTitle));
					this.screen = form;
					// Save has priority 6 and Back priority 9. Both return to the setup list, and
					// only Save stores the form's values.
					CommandMenu.addCommand(this.screen, SAVE_KEY, Command.ITEM, 6);
					CommandMenu.addCommand(this.screen, BACK_KEY, Command.ITEM, 9);

					if (this.screenMode == 0)
					{
						form.append(new TextField(strings.get(ENTER_PASS_KEY) + ":", EMPTY_TEXT_A, 255, TextField.PASSWORD));
						form.append(new TextField(strings.get("RePass") + ":", EMPTY_TEXT_A, 255, TextField.PASSWORD));
					}

					if (this.screenMode == 1)
					{
						List list = new List(strings.get(this.screenTitle), List.IMPLICIT);
						this.screen = list;

						// Row r shows the key code stored under Keys(r-2), starting at Keys-2,
						// until formatKey returns two characters or fewer. handleCommand uses the
						// same offset through entryIndex. Because this.screen is replaced by the
						// list, the list gets its own Clear (4) and Back (9).
						int index = -2;

						while (KeyInfoCanvas.formatKey(KEYS_PREFIX + index).length() > 2)
						{
							int value;
							list.append(
									KeyInfoCanvas.formatKey(KEYS_PREFIX + index)
											+ " - "
											+ (((value = this.settingsStore.getInt(KEYS_PREFIX + index++)) == 0) ? strings.get(EMPTY_SUFFIX_KEY)
													: (strings.get(EMPTY_PREFIX_KEY) + " [" + value + "]")),
									null);
						}

						if (this.listIndex > 0 && this.listIndex < list.size())
						{
							list.setSelectedIndex(this.listIndex, true);
						}

						CommandMenu.addPlainCommand(this.screen, CLEAR_KEY, Command.ITEM, 4);
						CommandMenu.addPlainCommand(this.screen, BACK_KEY, Command.BACK, 9);
					}

					if (this.screenMode == SETUP_DESK_ORIENTATION)
					{
						ChoiceGroup group = new ChoiceGroup(strings.get(this.screenTitle), ChoiceGroup.EXCLUSIVE);
						int index = 2;

						group.append(strings.get("Default"), Utils.getImage(index));
						group.append(strings.get("Right"), Utils.getStyledImage(index, 1));
						group.append(strings.get("Left"), Utils.getStyledImage(index, 2));

						// The stored DESK_OR_KEY value is used as the index, 0 Default, 1 Right, 2
						// Left, and run() passes it to ScreenCanvas.
						group.setSelectedIndex(this.settingsStore.getInt(DESK_OR_KEY), true);
						form.append(group);
					}

					if (this.screenMode == SETUP_FULL_DESK)
					{
						ChoiceGroup group = new ChoiceGroup(EMPTY_TEXT_A, ChoiceGroup.MULTIPLE);
						group.append(strings.get(FULL_DESK_KEY), null);
						// The box is checked when the stored flag is false, matching the inverted
						// storage read in run().
						group.setSelectedIndex(0, !this.settingsStore.getBoolean(FULL_DESK_KEY));
						form.append(group);
					}

					// Group order is 0 logo off, 1 reset reminders and 2 list menu. The save code
					// reads the groups by these indices.
					if (this.screenMode == 5)
					{
						form.setTitle(strings.get(OTHERS_KEY));

						ChoiceGroup group = new ChoiceGroup(strings.get("StartLogo"), ChoiceGroup.MULTIPLE);
						group.append(strings.get(LOGO_OFF_KEY), null);
						group.setSelectedIndex(0, this.settingsStore.getInt(LOGO_OFF_KEY) != 0);
						form.append(group);

						ChoiceGroup group1 = new ChoiceGroup(strings.get("RemMess"), ChoiceGroup.MULTIPLE);
						group1.append(strings.get("Reset"), null);
						form.append(group1);

						ChoiceGroup group2 = new ChoiceGroup(strings.get("ListMenu"), ChoiceGroup.MULTIPLE);
						group2.append(strings.get(EMPTY_KEY_C), null);
						group2.setSelectedIndex(0, this.settingsStore.getInt(EMPTY_KEY_C) != 0);
						form.append(group2);
					}
				}
			}

			if (screenId == SCREEN_INFO) {
				Form form = new Form(strings.get(this.screenTitle));
				this.screen = form;

				if (this.infoState == 0)
				{
					form.append(this.connectingItem);
					// Cancel (priority 6) on this state stops the client. run() then finishes and
					// calls back into handleCommand.
					this.cancelConnectCommand = CommandMenu.addCommand(this.screen, CANCEL_KEY, Command.CANCEL, 6);
				}

				if (this.infoState == 1)
				{
					// On Sony Ericsson phones the commands use the ITEM type instead of OK and
					// CANCEL.
					CommandMenu
							.addCommand(this.screen, RECONNECT_KEY,
									phoneVendor == 2 ? Command.ITEM : Command.OK, 3);
					CommandMenu.addCommand(this.screen, CLOSE_KEY, phoneVendor == 2 ? Command.ITEM
							: Command.CANCEL, 5);

					// The text before the first blank line is shown and the rest becomes the
					// Details text. For example, "Timeout\n\nSocket closed" shows "Timeout" and
					// keeps "Socket closed" for Details.
					int separatorIndex = this.screenText.indexOf("\n\n");
					this.detailText = EMPTY_TEXT_A;

					if (separatorIndex != -1)
					{
						this.detailText = this.screenText.substring(separatorIndex + 2);
						this.screenText = this.screenText.substring(0, separatorIndex);
					}
					else
					{
						this.detailText = strings.get("NoDetail");
					}

					CommandMenu.addCommand(this.screen, DETAILS_KEY, Command.ITEM, 10);

					if (this.screenText.equals(strings.get(EMPTY_TEXT_C)))
					{
						form.setTitle(strings.get(EMPTY_TEXT_C));
						this.screenText = strings.get(EMPTY_TEXT_B);
					}

					form.append(new StringItem(EMPTY_TEXT_A, this.screenText));
				}

				if (this.infoState == 5)
				{
					form.append(new StringItem(EMPTY_TEXT_A, strings.get(EMPTY_TEXT_C)));
					// The numbers are a Command type and a priority. Type 4 is Command.OK.
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, 4, 3);
				}

				if (this.infoState == 6)
				{
					String replaced = Utils.replaceAll(strings.get(EMPTY_TITLE_KEY), "<>", this.bankInfo);
					form.append(new StringItem(EMPTY_TEXT_A, strings.get(replaced)));
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, 4, 3);
				}

				if (this.infoState == 7)
				{
					form.append(new StringItem(EMPTY_TEXT_A, this.screenText));
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, Command.OK, 3);
				}

				if (this.infoState == 8)
				{
					form.append(new StringItem(EMPTY_TEXT_A, this.screenText));
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, Command.OK, 3);
				}

				if (this.infoState == 9)
				{
					// Item 1, the password field, is what handleCommand reads when OK (priority 3)
					// is pressed. Reset (priority 5) starts the two-step reset confirmation.
					form.append(new StringItem( strings.get(this.screenText) + ":", EMPTY_TEXT_A));
					form.append(new TextField( EMPTY_TEXT_A, EMPTY_TEXT_A, 255, TextField.PASSWORD));
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, Command.OK, 3);
					CommandMenu.addCommand(this.screen, RESET_SETTINGS_KEY, Command.ITEM, 5);
				}

				// State 10 is the first reset confirmation and state 11 the second. Yes (priority
				// 6) moves from 10 to 11, and Cancel (priority 3) returns to the password prompt.
				if (this.infoState == 10 || this.infoState == 11)
				{
					CommandMenu.addCommand(this.screen, CANCEL_KEY, Command.CANCEL, 3);
					CommandMenu.addCommand(this.screen, YES_KEY, Command.OK, 6);
					form.append(new StringItem(EMPTY_TEXT_A, strings.get(this.screenText)));
				}

				// shows queued registration messages one by one
				if (this.infoState == 12)
				{
					String titleKey;

					// screenTitle and screenText hold matching queues of length-prefixed keys.
					// Each showing takes one title and one body from the front. When no title is
					// left, the flow goes to the register screen if registration is still needed,
					// and otherwise continues past the counter checks.
					if ((titleKey = Utils.readLengthPrefixed(this.screenTitle)).length() <= 0)
					{
						if (needsRegistration)
						{
							showScreen(SCREEN_REGISTER);
							return;
						}
						checkRegistration(1);
						return;
					}

					this.screenTitle = Utils.restAfterPrefixed(this.screenTitle);
					form.setTitle(strings.get(titleKey));
					String bodyKey = Utils.readLengthPrefixed(this.screenText);
					this.screenText = Utils.restAfterPrefixed(this.screenText);
					// Type 2 is Command.BACK. Its priority 6 makes handleCommand show the next
					// queued message.
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, 2, 6);

					if (this.detailText.equals(BUY_NOW_KEY))
					{
						CommandMenu.addCommand(this.screen, BUY_NOW_KEY, 8, 1);
						this.detailText = EMPTY_TEXT_A;
					}

					if (this.detailText.length() == 0) {
						this.detailText = strings.get("NoDetail");
					}

					if (needsRegistration) {
						CommandMenu.addCommand(this.screen, DETAILS_KEY, 8, 10);
					}

					form.append(new StringItem( EMPTY_TEXT_A, strings.get(bodyKey)));
				}

				if (this.infoState == 13)
				{
					form.append(new StringItem( EMPTY_TEXT_A, this.screenText));
					CommandMenu.addCommand(this.screen, CANCEL_KEY, Command.CANCEL, 3);
					CommandMenu.addCommand(this.screen, YES_KEY, Command.OK, 6);
				}

				if (this.infoState == 19)
				{
					form.append(new TextField( strings.get(this.screenText), EMPTY_TEXT_A, 255, TextField.PASSWORD));
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, Command.OK, 3);
					CommandMenu.addCommand(this.screen, CANCEL_KEY, Command.CANCEL, 5);
				}

				if (this.infoState == 20)
				{
					form.setTitle(strings.get(INFO_KEY));

					// Type 2 is ChoiceGroup.MULTIPLE, giving a single checkbox.
					ChoiceGroup group = new ChoiceGroup(EMPTY_TEXT_A, 2);
					group.append(strings.get("NoRemind"), null);
					form.append(group);
					form.append(new StringItem( EMPTY_TEXT_A, strings.get(REMINDING_KEY)));
					// Guide (priority 2) opens a URL. OK (priority 5) stores the checkbox and
					// continues the start-up flow.
					CommandMenu.addCommand(this.screen, GUIDE_KEY, 8, 2);
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, 2, 5);
				}

				if (this.infoState == 21)
				{
					form.append(new StringItem(EMPTY_TEXT_A, EMPTY_TEXT_A + Utils.lineSeparator()));
					form.append(new StringItem(EMPTY_TEXT_A, strings.get("deviceID") + " "
							+ DeviceIdentity.getImei() + Utils.lineSeparator()));
					form.append(new StringItem( EMPTY_TEXT_A, strings.get("SupportWEB")
							+ Utils.lineSeparator()));
					// Any command on this state returns to the register screen.
					CommandMenu.addCommand(this.screen, EMPTY_ACTION_KEY, 4, 6);
				}
			}

			if (screenId == SCREEN_STATS)
			{
				Form form = new Form(strings.get(TRAFFIC_KEY));

				// Stored totals cover all sessions. The last-session values are the static
				// counters, which run() zeroes at each connection start.
				form.append(new StringItem(EMPTY_TEXT_A,
								strings.get("Total") + ":\r\n"
								+ strings.get(INCOMING_KEY) + " - "
								+ Utils.formatSize(this.settingsStore.getInt(INCOMING_KEY))
								+ "\r\n" + strings.get(OUTGOING_KEY)
								+ " - "
								+ Utils.formatSize(this.settingsStore.getInt(OUTGOING_KEY))
								+ "\r\n\r\n" + strings.get("LastSess")
								+ ":\r\n" + strings.get(INCOMING_KEY)
								+ " - " + Utils.formatSize(trafficIn)
								+ "\r\n" + strings.get(OUTGOING_KEY)
								+ " - " + Utils.formatSize(trafficOut)));
				this.screen = form;

				CommandMenu.addCommand(this.screen, CLEAR_KEY, Command.ITEM, 6);
				CommandMenu.addCommand(this.screen, BACK_KEY, Command.BACK, 10);
			}

			if (screenId == SCREEN_REGISTER)
			{
				reserved(3, false);
				Form form = new Form(strings.get("Reg1"));

				if (phoneModel != 3 && !isMidp1())
				{
					form.append(new StringItem(EMPTY_TEXT_A, strings.get("Reg2")));
				}
				else
				{
					form.append(new StringItem(EMPTY_TEXT_A, strings.get(EMPTY_TEXT_C)));
				}

				// Prefilled with the stored EMPTY_TEXT_C value. The Register command (priority 3)
				// reads this field as item 1 of the form.
				this.passwordField = new TextField(EMPTY_TEXT_A, this.settingsStore.getString(EMPTY_TEXT_C), 255, 0);
				form.append(this.passwordField);

				if (phoneModel != 3 && !isMidp1())
				{
					form.append(new StringItem(EMPTY_TEXT_A, strings.get("Reg22")));
				}
				else
				{
					form.append(new StringItem(EMPTY_TEXT_A, strings.get(EMPTY_TEXT_C)));
				}

				this.screen = form;

				// Buy Now (priority 6) opens the remote URL. It is offered only on MIDP-2 or later
				// and when phoneModel is not 3.
				if (!isMidp1() && phoneModel != 3)
				{
					CommandMenu.addCommand(this.screen, BUY_NOW_KEY, 8, 6);
				}

				CommandMenu.addCommand(this.screen, REGISTER_KEY, 8, 3);

				if (this.regStep == 1)
				{
					CommandMenu.addCommand(this.screen, BACK_KEY, 2, 13);
				}
				else
				{
					CommandMenu.addCommand(this.screen, TRIAL_KEY, 8, 5);
					CommandMenu.addCommand(this.screen, SETUP_KEY, 8, 7);
				}

				CommandMenu.addCommand(this.screen, INFO_KEY, 8, 10);
			}

			if (screenId == SCREEN_CONNECTING)
			{
				Form form = new Form(strings.get("Reg1"));
				// screenTitle here is set by startRegistration and picks the localized line above
				// "please wait".
				form.append(new StringItem(EMPTY_TEXT_A,
						strings.get(this.screenTitle)
								+ "\r\n"
								+ strings.get(PLEASE_WAIT_KEY)
								+ ELLIPSIS));
				this.screen = form;
				CommandMenu
						.addCommand(this.screen, CANCEL_KEY, 8, 13);
			}


			// this.screen is never reset at the start, so an id that matches no branch shows the
			// previous Displayable again.
			if (this.screen != null)
			{

				// Exit (priority 127) goes through handleExitConfirmation, which asks before
				// leaving.
				if (screenId == SCREEN_MAIN || screenId == SCREEN_REGISTER
						|| (screenId == SCREEN_INFO && this.infoState == 9))
				{

					CommandMenu.addCommand(this.screen, EXIT_KEY, Command.EXIT, 127);
				}

				this.previousScreen = this.currentScreen;
				this.currentScreen = screenId;
				Display display = Main.display(this.screen, null, null);

				// On MIDP-2 the cursor starts in the code field.
				if (!isMidp1() && screenId == SCREEN_REGISTER)
				{
					display.setCurrentItem(this.passwordField);
				}
				this.screen.setCommandListener(this);
			}				
		}
		catch (Exception ex)
		{
			Utils.reportCrash(
					EMPTY_TEXT_A + screenId + ":" + this.listIndex, this, ex);
		}
	}

	/**
	 * The single entry point for UI events and registration replies: kind 0 is a command, 1 an
	 * item change, 100 and 101 registration outcomes. Being synchronized, only one event is
	 * handled at a time. Both registration kinds rebuild the message queues from empty and end in
	 * info state 12.
	 */
	public synchronized void handleEvent(int kind, Command command, Displayable displayable, String text, Item item)
	{
		if (kind == 0) {
			handleCommand(command, displayable);
		}

		if (kind == 1) {
			handleItemChange(item);
		}

		// 100 and 101 are replies of the registration server
		if (kind == 100 || kind == 101)
		{
			this.screenTitle = EMPTY_TEXT_A;
			this.screenText = EMPTY_TEXT_A;

			try
			{

				if (text == null) {
					text = EMPTY_TEXT_A;
				}

				if (kind == 100)
				{

					reserved(2, false);

					// When the stored code fails validateChecksum, the outcome depends on a
					// counter and on the time since the first failure. It is allowed to pass while
					// the count is below 16 to 23 and less than 604800 seconds (7 days) have gone
					// by. After that, error messages are queued.
					if (!DeviceIdentity.validateChecksum(this.settingsStore.getString(EMPTY_TEXT_C)))
					{
						String key = EMPTY_TEXT_A;
						int count = this.settingsStore.getInt(key) + 1;
						this.settingsStore.putInt(key, count);
						String timeKey = EMPTY_TEXT_D;
						int lastTime = this.settingsStore.getInt(timeKey);

						// A zero stamp starts the seven-day window at the first failure.
						if (lastTime == 0)
						{
							lastTime = (int) (System.currentTimeMillis() / 1000L);
							this.settingsStore.putInt(timeKey, lastTime);
						}

						int elapsed = (int) (System.currentTimeMillis() / 1000L) - lastTime;

						// The absolute value makes a clock set backwards count as elapsed time
						// too.
						if (elapsed < 0)
						{
							elapsed *= -1;
						}

						if (count < 16 + (((int) (System.currentTimeMillis() / 1000L)) & 7)
							&& elapsed < 604800)
						{
							needsRegistration = false;
						}
						else
						{
							this.settingsStore.putInt(EMPTY_TEXT_A, 100);
							this.settingsStore.putInt(EMPTY_TEXT_B, 1);
							this.screenTitle = Utils.prefixWithLength(ERROR_KEY, EMPTY_TEXT_A);

							if (text.equals(EMPTY_TEXT_A))
							{
								this.screenText = Utils
										.prefixWithLength(
												strings.get(EMPTY_TEXT_A),
												EMPTY_TEXT_A);
								text = EMPTY_TEXT_A;
							}
							else
							{
								this.screenText = Utils.prefixWithLength(strings.get(EMPTY_TEXT_B), EMPTY_TEXT_A);
							}

							this.detailText = text;
						}
					}
					else
					{
						String key = EMPTY_TEXT_A;
						int count = this.settingsStore.getInt(key) + 1;
						this.settingsStore.putInt(key, count);
						// With a valid stored code, the counter still grows. Past the same 16 to
						// 23 limit the settings are reset, but needsRegistration is cleared
						// anyway.
						if (count > 16 + (((int) (System.currentTimeMillis() / 1000L)) & 7))
						{
							this.settingsStore.putString(EMPTY_TEXT_A, EMPTY_TEXT_A);
							this.settingsStore.putInt(EMPTY_TEXT_B, 100);
							this.settingsStore.putInt(EMPTY_TEXT_C, 1);
						}
						needsRegistration = false;
					}
				}

				if (kind == 101)
				{
					String reply = text;
					int start = reply.indexOf("");
					int end = reply.indexOf("");

					// The payload starts 7 characters after the start marker and ends 2 before the
					// end marker. A missing start marker, or markers too close together, queues a
					// reply error instead.
					if (start == -1 || end - 2 < start + 7) {
						this.screenTitle = Utils.prefixWithLength(
								 ERROR_KEY, EMPTY_TEXT_B);
						this.screenText = Utils.prefixWithLength(
								RegistrationCodes.fieldName(5), EMPTY_TEXT_C);
					} else {

						// startRegistration advanced serverIndex after sending, so this stores the
						// index of the server that answered, as seen before wrapping. A result of
						// -1 is reset to 0 the next time startRegistration reads it.
						this.settingsStore.putInt(EMPTY_TEXT_A,
								serverIndex - 1);

						String payload = reply.substring(start + 7, end - 2);

						if (!licensed
								&& payload.indexOf(RegistrationCodes.fieldName(2)) == -1)
						{
							// For a trial reply, the payload is passed through
							// DeviceIdentity.xorWithKey when the status field name is not found in
							// it as received.
							payload = DeviceIdentity.xorWithKey(payload);
						}

						String colon = ": ";
						String status;

						if (!(status = DeviceIdentity
								.getFieldValue(payload,
										RegistrationCodes.fieldName(2))).equals("0"))
						{
							this.screenTitle = Utils.prefixWithLength(
									 ERROR_KEY, this.screenTitle);

							// Status 4 gets a Buy Now details marker on MIDP-2 devices. For a
							// trial request it becomes 4000 before messages are chosen, so trial
							// and licence requests show different texts.
							int code = Utils.parseIntSafe(status);

							if (code == 4 && phoneModel != 3
									&& !isMidp1())
							{
								this.detailText = BUY_NOW_KEY;
							}

							if (!licensed && code == 4) {
								code = 4000;
							}

							this.settingsStore.putString(EMPTY_TEXT_A,
									EMPTY_TEXT_A);
							this.settingsStore.putInt(EMPTY_TEXT_B, 100);
							this.settingsStore.putInt(EMPTY_TEXT_C, 1);
							reserved(code, true);

							if (code == 4 || code == 4000)
							{

								// On MIDP-1 or phoneModel 3, codes 4 and 4000 take their text from
								// strings "RR" followed by the code, for example "RR4000". Other
								// devices and other codes use RegistrationCodes.message.
								if (phoneModel == 3 || isMidp1())
								{
									this.screenText = Utils
											.prefixWithLength(
													strings.get("RR" + code + EMPTY_TEXT_E),
													this.screenText);
								}
								else
								{
									this.screenText = Utils
											.prefixWithLength(
													RegistrationCodes.message(code),
													this.screenText);
								}
							}
							else
							{
								this.screenText = Utils.prefixWithLength(
										RegistrationCodes.message(code), this.screenText);
							}
						}
						else if (licensed)
						{

							// A licence is accepted only when the reply's field 0 equals the short
							// hash of this device's hash. Accepted details go into five settings,
							// named EMPTY_TEXT_B followed by 1 to 5: the code, the licence, the
							// current seconds and two zeros.
							if (DeviceIdentity
									.shortHash(
											DeviceIdentity
													.getDeviceHash())
									.equals(
											(lastLicence = DeviceIdentity
													.getFieldValue(
															payload,
															RegistrationCodes.fieldName(0)))))
							{
								int index = 1;
								this.settingsStore.putString(EMPTY_TEXT_B + index++,
										licenceCodeValue);
								this.settingsStore.putString(EMPTY_TEXT_B + index++,
										lastLicence);
								this.settingsStore.putInt(EMPTY_TEXT_B
										+ index++, (int) (System
										.currentTimeMillis() / 1000L));
								this.settingsStore.putInt(EMPTY_TEXT_B + index++, 0);
								this.settingsStore.putInt(EMPTY_TEXT_B + index++, 0);
								needsRegistration = false;

								// retryAllowed is false for the silent periodic re-check started
								// by checkRegistration, so no success message is queued then.
								if (retryAllowed)
								{
									this.screenTitle = Utils.prefixWithLength(
													 REGISTRATION_KEY,
													this.screenTitle);
									this.screenText = Utils.prefixWithLength(
											RegistrationCodes.message(0),
											this.screenText);
								}
							}
							else
							{

								this.settingsStore.putString(EMPTY_TEXT_A,
										EMPTY_TEXT_A);
								this.screenTitle = Utils.prefixWithLength(
										 ERROR_KEY, this.screenTitle);
								this.screenText = Utils.prefixWithLength(
										 RegistrationCodes.message(1001),
										this.screenText);
							}
						}
						else
						{
							needsRegistration = false;
							this.settingsStore.putInt(EMPTY_TEXT_A, 0);
							this.settingsStore
									.putInt(EMPTY_TEXT_B, (int) (System
											.currentTimeMillis() / 1000L));

							String serial;

							// Only a serial of exactly 10 characters is used. Characters 3 and 4,
							// read as a number from 1 upward, select a three-character slice of
							// blank at offset (n - 1) * 3, so "05" gives offset 12; a result below
							// 0 is raised to 0.
							if (!(serial = DeviceIdentity
									.getFieldValue(payload,
											RegistrationCodes.fieldName(1))).equals("0")
									&& serial.length() == 10)
							{
								String blank = EMPTY_TEXT_A;
								int offset = (Utils.parseIntSafe(serial
										.substring(3, 5)) - 1) * 3;
								if (offset < 0)
								{
									offset = 0;
								}
								this.bankInfo = serial.substring(0, 2) + " "
										+ blank.substring(offset, offset + 3)
										+ " " + serial.substring(6);
							}
						}

						// Each entry of list fields 3 and 4 adds one message: the field name as
						// title and the entry as body.
						Vector itemsA = DeviceIdentity.parseBracketList(
								payload, RegistrationCodes.fieldName(3));
						for (int index = 0; index < itemsA.size(); index++)
						{
							this.screenTitle = Utils.prefixWithLength(
									RegistrationCodes.fieldName(3), this.screenTitle);
							this.screenText = Utils.prefixWithLength(
									(String) itemsA.elementAt(index),
									this.screenText);
						}

						Vector itemsB = DeviceIdentity.parseBracketList(
								payload, RegistrationCodes.fieldName(4));
						for (int index = 0; index < itemsB.size(); index++)
						{
							this.screenTitle = Utils.prefixWithLength(
									RegistrationCodes.fieldName(4), this.screenTitle);
							this.screenText = Utils.prefixWithLength(
									(String) itemsB.elementAt(index),
									this.screenText);
						}

					}
				}

				this.infoState = 12;
				showScreen(SCREEN_INFO);
	
			}
			catch (Exception ex)
			{
				Utils.reportCrash(EMPTY_TEXT_A, this, ex);
			}
		}
	}

	/**
	 * CommandMenu gets the first chance to consume the command. Otherwise it goes through the
	 * synchronized handleEvent as kind 0. run() also calls this with two nulls to report the end
	 * of a session.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (CommandMenu.showCommandMenu(this, command, displayable)) {
			return;
		}

		handleEvent(0, command, displayable, null, null);
	}

	/**
	 * Prepares a connection to selectedEntry and starts the connection thread. When the entry has
	 * no stored password, the user is asked for one in info state 19, whose OK calls back with the
	 * typed text. The text shown while connecting names the SSH2 host, with port 22 by default,
	 * when the SSH2 plugin is selected, and otherwise the entry's host with the default port.
	 */
	public void startConnect(String enteredPassword)
	{

		this.vncPassword = crypt(Utils.getTokenAt(1, this.selectedEntry),
				this.masterKey, false);

		if (this.vncPassword.length() == 0)
		{

			if (enteredPassword == null)
			{
				this.screenTitle = EMPTY_TEXT_A;
				this.screenText = PASSWORD_KEY;
				this.infoState = 19;
				showScreen(SCREEN_INFO);
				return;
			}

			this.vncPassword = enteredPassword;
		}

		String server = crypt(Utils.getTokenAt(0, this.selectedEntry),
				this.masterKey, false);

		if (server.indexOf(':') == -1) {
			server += ":" + Globals.defaultPort;
		}

		this.screenTitle = CONNECTION_KEY;
		this.selectedPlugin = Utils.parseIntSafe(Utils.getTokenAt(3,
				this.selectedEntry));

		if (this.selectedPlugin == 3)
		{
			server = Utils.getTokenAt(0, crypt(Utils.getTokenAt(4,
					this.selectedEntry), this.masterKey, false));

			if (server.indexOf(":") == -1) {
				server += ":22";
			}
		}
		this.screenText = strings.get(CONNECT_TO_KEY) + " " + server + "\r\n"
				+ strings.get(PLEASE_WAIT_KEY) + ELLIPSIS;
		this.infoState = 0;
		this.connectingItem = new StringItem(EMPTY_TEXT_A, this.screenText);
		showScreen(SCREEN_INFO);
		new Thread(this).start();
	}

	/**
	 * Runs before every screen-specific branch of handleCommand and returns true when it consumed
	 * the command. Priority 127 (Exit) shows a confirmation form and saves the current display.
	 * While that form is up, Yes (priority 4) exits and any other priority restores the saved
	 * display and its listener. With no confirmation pending it returns false.
	 */
	public boolean handleExitConfirmation(int code, CommandListener listener)
	{
		try
		{

			// 127 asks for confirmation before exiting
			if (code == 127)
			{
				Form alertForm = new Form(strings.get(EXIT_KEY));
				alertForm.append(new StringItem(EMPTY_TEXT_A, strings.get(SURE_KEY)));
				CommandMenu.addCommand(alertForm, EMPTY_KEY_B, Command.EXIT, 3);
				CommandMenu.addCommand(alertForm, YES_KEY, Command.OK, 4);

				Main.savedDisplay = Main.mainDisplay;
				Main.alertDisplay = alertForm;
				Main.show(alertForm);

				alertForm.setCommandListener(listener);
				return true;
			}

			// No confirmation is pending, so the command belongs to the current screen.
			if (Main.savedDisplay == null)
            {
				return false;

			}

			if (code == 4 || Main.savedDisplay == null)
			{
				Main.exitApp();

			}
			else 
			{
				Main.show(Main.savedDisplay);
				Main.savedDisplay.setCommandListener(listener);
			}

			Main.alertDisplay = null;
			Main.savedDisplay = null; return true;

		} catch (Exception ex) {
			Utils.reportCrash(EMPTY_TEXT_A, this, ex); 
		}

		return false;
	}

	public void itemStateChanged(Item item)
	{
		handleEvent(1, null, null, null, item);
	}

	/**
	 * Shows or hides Save as the user edits. On the entry form, host, password, description,
	 * shortcuts and colour depth are compared with the values from when the form opened. On the
	 * security form, the plugin choice and the SSH2 fields are compared with selectedPlugin and
	 * pluginSettings. The SSH2 fields are added or removed there as the choice moves to or from
	 * index 3.
	 */
	public void handleItemChange(Item item)
	{
		int changed = 0;

		if (currentScreen == SCREEN_ENTRY)
		{
			Form form = (Form) this.screen;

			if (!this.editedHost.equals(((TextField) form.get(0)).getString())
					|| !this.editedPassword.equals(((TextField) form.get(1)).getString())
					|| !Utils.getTokenAt(2, this.editedEntry)
							.equals(((TextField) form.get(2)).getString()))
			{
				changed = 1;
			}
			int platform = Utils.parseIntSafe(Utils.getTokenAt(5, this.editedEntry));

			if (platform < 0) {
				platform = 0;
			}

			if (platform != ((ChoiceGroup) form.get(3)).getSelectedIndex()) {
				changed = 1;
			}

			int selectedIndex = ((ChoiceGroup) form.get(5)).getSelectedIndex();

			// The colour index disagrees with token 6 when index 0 (8 bits) is chosen and "24" is
			// stored, or index 1 is chosen and "8" or EMPTY_TEXT_A is stored.
			if ((selectedIndex == 0 && Utils.getTokenAt(6, this.editedEntry).equals("24"))
				|| (selectedIndex == 1 && (Utils.getTokenAt(6, this.editedEntry).equals("8") 
					|| Utils.getTokenAt(6, this.editedEntry).equals(EMPTY_TEXT_A))))
			{
				changed = 1;
			}

			if (changed != 0)
			{

				if (this.saveCommandEntry == null)
				{
					this.saveCommandEntry = CommandMenu.addCommand(
											this.screen, SAVE_KEY, 8, 6);
				}
			}

			// After a saved security change, the entry must still be written, so Save stays even
			// when the visible fields match again.
			if (changed == 0 
					&& this.saveCommandEntry != null
					&& !this.securitySaved)
			{
				this.screen.removeCommand(this.saveCommandEntry);
				this.saveCommandEntry = null;
			}
		}

		if (currentScreen == SCREEN_SECURITY)
		{
			Form form = (Form) this.screen;

			if ((item instanceof ChoiceGroup))
			{

				if ((((ChoiceGroup) item).getSelectedIndex() == 3)
						&& (form.size() == 1))
				{

					form.append(new TextField(SSH2_LABEL + " "
							+ strings.get(HOST_KEY)
							+ ":", Utils.getTokenAt(0,this.pluginSettings), 255, TextField.ANY));
					form.append(new TextField( SSH2_LABEL + " "
							+ strings.get(USERNAME_KEY)
							+ ":", Utils.getTokenAt(1,this.pluginSettings), 255, TextField.ANY));
					form.append(new TextField( SSH2_LABEL + " "
							+ strings.get(PASSWORD_KEY)
							+ ":", Utils.getTokenAt(2,this.pluginSettings), 255, TextField.PASSWORD));
				}
				else if (((ChoiceGroup) item).getSelectedIndex() != 3
						&& form.size() != 1)
				{

					// Deleting index 1 repeatedly removes all three SSH2 fields, leaving only the
					// choice group.
					while (form.size() > 1)
					{
						form.delete(1);
					}
				}
			}

			if (this.selectedPlugin != ((ChoiceGroup) form.get(0))
					.getSelectedIndex())
			{
				changed = 1;
			}

			// The SSH2 fields are combined in the same order as the security save code (host,
			// username, password), so an unchanged form compares equal to pluginSettings.
			if (form.size() == 4
					&& !this.pluginSettings.equals(Utils.prefixWithLength(
								((TextField) form.get(3)).getString(),
								Utils.prefixWithLength(((TextField) form
										.get(2)).getString(), Utils
										.prefixWithLength(((TextField) form
												.get(1)).getString(),
												EMPTY_TEXT_A)))))
			{
				changed = 1;
			}

			if (changed != 0)
			{

				if (this.saveCommandSecurity == null)
				{
					this.saveCommandSecurity = CommandMenu.addCommand(this.screen, SAVE_KEY, Command.ITEM, 6);
				}

			}

			if (changed == 0 && this.saveCommandSecurity != null)
			{
				this.screen.removeCommand(this.saveCommandSecurity);
				this.saveCommandSecurity = null;
			}
		}
	}

	/**
	 * Acts on a command from the current screen, keyed by the command's priority, which showScreen
	 * assigns per screen. currentScreen is copied first, because handlers call showScreen and
	 * change it, and several screen blocks are tested one after another. Any exception is reported
	 * with the screen, the info state, the priority and listIndex.
	 */
	public void handleCommand(Command command, Displayable displayable)
	{

		int priority = -1;

		int screenNow = this.currentScreen;

		try
		{
			// called with nulls when the connection thread has finished
			if (command == null && displayable == null)  {

				if (this.lastError != null)
				{

					// The error is shown only if the connecting screen is still up. Otherwise the
					// user has already left it and nothing changes.
					if (this.currentScreen == SCREEN_INFO && this.infoState == 0)
					{
						this.screenTitle = ERROR_KEY;
						this.screenText = this.lastError;
						this.infoState = 1;
						showScreen(SCREEN_INFO);

					}
					return;
				}
				this.listIndex = 0;
				showScreen(SCREEN_MAIN);
				return;
			}

			this.screenChanging = false;

			// An empty List reports -1 as its selection, so listIndex is left as it was.
			if (displayable instanceof List && ((List) displayable).size() > 0) {
				this.listIndex = ((List) displayable).getSelectedIndex();
			}
			priority = command.getPriority();

			if (handleExitConfirmation(priority, this)) {
				return;
			}

			if (screenNow == SCREEN_MAIN)
			{

				// Edit and Delete check the row against addressKeys, because the list may be
				// empty.
				if (priority == 2 && this.listIndex >= 0 && this.listIndex < this.addressKeys.size()) {
					this.editMode = 1;
					showScreen(SCREEN_ENTRY);
				}

				if (priority == 4) {
					this.editMode = 0;
					showScreen(SCREEN_ENTRY);
				}

				if (priority == 5 && this.listIndex >= 0 
						&& this.listIndex < this.addressKeys.size())
				{
					this.infoState = 13;
					this.screenTitle = strings.get(DELETE_KEY);
					this.screenText = strings.get(DEL_ACCOUNT_KEY)
							+ " " + ((List) displayable).getString(this.listIndex)
							+ " \n" + strings.get(SURE_KEY);
					showScreen(SCREEN_INFO);
				}

				if (priority == 7) {
					showScreen(SCREEN_STATS);
				}

				if (priority == 8)
				{
					this.screenMode = 255;
					this.listIndex = 0;
					this.settingsPage = 0;
					showScreen(SCREEN_OPTIONS);
				}

				if (priority == 9)
				{
					this.regStep = 1;
					showScreen(SCREEN_REGISTER);
				}

				if (priority == 10)
				{
					DeviceIdentity.openPlatformUrl(EMPTY_TEXT_A);
					return;
				}

				if (priority == 14)
				{
					// About creates a fresh AppConfig with a very long display time and marks it
					// ready at once.
					AppConfig cfg = new AppConfig();
					cfg.showMillis = 1000000L;
					cfg.ready = true;
					return;
				}

				if (!this.screenChanging && this.listIndex >= 0 && this.listIndex < this.addressKeys.size())
				{
					this.selectedEntry = this.addressStore.getString((String) this.addressKeys.elementAt(this.listIndex));
					this.addressStore.putString((String) this.addressKeys.elementAt(this.listIndex), null);

					// Without a licence, the notice of info state 6 is shown first, and any
					// command there goes on to startConnect.
					if (!licensed)
					{
						this.screenTitle = UNREG_KEY;
						this.infoState = 6;
						showScreen(SCREEN_INFO);
					}
					else
					{
						startConnect(null);
					}
				}
			}

			if (screenNow == SCREEN_ENTRY)
			{

				if (priority == 11)
				{
					this.pendingEntryForm = this.screen;
					showScreen(SCREEN_SECURITY);
					return;
				}

				if (priority == 6)
				{
					// The host is trimmed and must not be empty. A port after a colon must be from
					// 1 to 65535, so "host:70000" is refused with an alert and the form stays
					// open.
					String text = ((TextField) ((Form) displayable).get(0)).getString().trim();

					if (priority == 6)
					{

						if (text.length() == 0)
						{
							this.saveCommandSecurity = null;
							Main.clearAlert();
							Main.showAlert(null, strings.get(ERROR_KEY), strings.get("CannotSave"));
							return;
						}

						int colon;

						if ((colon = text.indexOf(":")) != -1)
						{
							int port = Utils.parseIntSafe(text.substring(colon + 1));

							if (port <= 0 || port > 65535)
							{
								this.saveCommandSecurity = null;
								Main.clearAlert();
								Main.showAlert(null, strings.get(ERROR_KEY),
										text + " "
												+ strings.get(EMPTY_TEXT_A));
								return;
							}
						}
					}

					int selectedIndex = ((ChoiceGroup) ((Form) displayable)
							.get(3)).getSelectedIndex();
					// Each prefixWithLength call adds its first argument as the next token after
					// those in its second argument. The innermost call therefore gives token 0
					// (host), then 1 password, 2 description, 3 plugin, 4 plugin settings, 5
					// shortcut platform and 6 colour depth ("8" or "24").
					String newValue = Utils.prefixWithLength(
							((ChoiceGroup) ((Form) displayable).get(5)).getSelectedIndex() == 0 ? "8" : "24",
							Utils.prefixWithLength(Utils.intToString(selectedIndex),
							Utils.prefixWithLength(crypt(this.pluginSettings, this.masterKey, true),
							Utils.prefixWithLength(Utils.intToString(this.selectedPlugin),
							Utils.prefixWithLength(((TextField) ((Form) displayable).get(2)).getString(),
							Utils.prefixWithLength(crypt(((TextField) ((Form) displayable).get(1)).getString(),
									this.masterKey, true),
							Utils.prefixWithLength(crypt(text, this.masterKey, true), EMPTY_TEXT_A)))))));

					if (this.editMode == 1)
					{
						if (priority == 6) {
							this.addressStore.putString((String) this.addressKeys.elementAt(this.listIndex),
									newValue);
						}
						this.addressStore
								.putString(
										(String) this.addressKeys
												.elementAt(this.listIndex),
										null);
					}
					else if (priority == 6)
					{ 
						this.addressStore.putString(null, newValue);
					}
					// After saving, or after Back or Cancel, the main list is rebuilt with the
					// first row selected.
					this.listIndex = 0;
				}
				showScreen(SCREEN_MAIN);
			}

			if (screenNow == SCREEN_SECURITY)
			{

				if (priority == 6)
				{

					// A size of 4 means the SSH2 fields are present. Host and username are
					// required, and the password may be empty. Other plugins keep their previous
					// pluginSettings.
					if (((Form) displayable).size() == 4)
					{
						String host = ((TextField) ((Form) displayable)
								.get(1)).getString();
						String username = ((TextField) ((Form) displayable)
								.get(2)).getString();
						if (host.length() == 0)
						{
							Main.clearAlert();
							Main.showAlert(null, strings.get(ERROR_KEY),
									strings.get(INCORRECT_FIELD_KEY)
											+ " "
											+ SSH2_LABEL
											+ " "
											+ strings.get(HOST_KEY));
							return;
						}

						if (username.length() == 0)
						{
							Main.clearAlert();
							Main.showAlert(null, strings.get(ERROR_KEY),
									strings.get(INCORRECT_FIELD_KEY)
											+ " "
											+ SSH2_LABEL
											+ " "
											+ strings.get(USERNAME_KEY));
							return;
						}

						this.pluginSettings = Utils
								.prefixWithLength(((TextField) ((Form) displayable)
										.get(3)).getString(),
										Utils.prefixWithLength(username,
												Utils.prefixWithLength(host,
														EMPTY_TEXT_A)));
					}
					// Marks the entry form as changed, so handleItemChange keeps Save there.
					this.securitySaved = true;

					if (priority == 6)
					{
						this.selectedPlugin = ((ChoiceGroup) ((Form) displayable)
								.get(0)).getSelectedIndex();
					}
				}
				// Back discards the security choices. Both paths return to the kept entry form
				// through pendingEntryForm.
				this.saveCommandSecurity = null;
				showScreen(SCREEN_ENTRY);
			}

			if (screenNow == SCREEN_OPTIONS)
			{

				if (this.screenMode == 255)
				{

					if (priority == 9)
					{
						if (this.settingsPage == 0)
						{
							this.listIndex = 0;
							showScreen(SCREEN_MAIN);
						}
						else
						{
							showScreen(SCREEN_REGISTER);
						}
					}

					else if (this.listIndex != -1)
					{
						int index = this.listIndex;
						int count = 4;

						// Row numbers assume all four localized rows are present: 0 to 3 open the
						// settings forms, 4 opens the shortcut editor, 5 opens Others (screenMode
						// 5) and 6 opens the updates URL.
						if (index == count + 2)
						{
							DeviceIdentity.openPlatformUrl(UPDATES_URL);
							return;
						}

						if (index == count)
						{
							this.shortcutEditor.showScreen(ShortcutEditor.MODE_PLATFORM);
							return;
						}

						this.screenTitle = strings.get(EMPTY_TEXT_A + this.listIndex);
						this.screenMode = this.listIndex;
						this.setupListIndex = this.listIndex;
						this.listIndex = 0;
						showScreen(SCREEN_OPTIONS);
					}				}
				else
				{ 
					if (priority == 6 || priority == 9)
					{ 
						if (priority == 6)
						{ 

							if (this.screenMode == 0)
							{
								String newKey = ((TextField) ((Form) displayable)
										.get(0)).getString();

								if (priority == 6)
								{ 

									if (!newKey.equals(((TextField) ((Form) displayable)
														.get(1)).getString()))
									{
										this.saveCommandSecurity = null;
										Main.clearAlert();
										Main.showAlert(null, strings.get(ERROR_KEY), strings.get("NotMatch"));
										return;
									}
								}

								String hashed = EMPTY_TEXT_A;

								// An empty password stores an empty value, and checkRegistration
								// then asks for no password at start. A non-empty password is
								// stored as the hex digest of at most its first 63 bytes.
								if (newKey.length() > 0)
								{
									byte[] bytes = Utils.stringToBytes (newKey);
									hashed = HexCodec.encode(new HashDigest()
											.digest(bytes, bytes.length > 63 ? 63
													: bytes.length));
								}

								if (priority == 6)
								{
									String oldKey = this.masterKey;
									this.masterKey = newKey;

									// Entries are re-encrypted only when the password really
									// changed. reencodeEntries decrypts each entry with oldKey and
									// encrypts it again with the new masterKey.
									if (!this.masterKey.equals(oldKey))
									{
										if (newKey.length() > 0)
										{
											newKey = hashed;
										}
										this.settingsStore.putString(ENTER_PASS_KEY, newKey);
										// the derived key is the old password's, even with no entries to re-encode
										this.cachedKey = null;
										reencodeEntries(oldKey);
									}
								}
							}

							if (this.screenMode == SETUP_DESK_ORIENTATION)
							{
								this.settingsStore.putInt(DESK_OR_KEY, ((ChoiceGroup) ((Form) displayable)
												.get(0)).getSelectedIndex());
							}

							if (this.screenMode == SETUP_FULL_DESK)
							{
								this.settingsStore.putBoolean(FULL_DESK_KEY,
										!((ChoiceGroup) ((Form) displayable)
												.get(0)).isSelected(0));
							}

							if (this.screenMode == 5)
							{
								this.settingsStore.putInt(EMPTY_KEY_C, ((ChoiceGroup) ((Form) displayable)
														.get(2)).isSelected(0) ? 1 : 0);
								sonyFlag = ((ChoiceGroup) ((Form) displayable)
										.get(2)).isSelected(0);
								this.settingsStore.putInt(LOGO_OFF_KEY, ((ChoiceGroup) ((Form) displayable)
														.get(0)).isSelected(0) ? 1 : 0);

								if (((ChoiceGroup) ((Form) displayable).get(1))
										.isSelected(0))
								{
									this.settingsStore.putString(REMINDING_KEY, EMPTY_TEXT_B);
									this.settingsStore.putString(REMINDING_KEY + "1", EMPTY_TEXT_B);
								}
							}

						}

						// screenMode goes back to 255 before the key-list check below, so Save or
						// Back on a settings form never opens a key capture.
						this.screenMode = 255;
						this.listIndex = this.setupListIndex;
						showScreen(SCREEN_OPTIONS);
					}

					// Row r of the key list shows key index r-2, matching the list built in
					// showScreen, which starts at Keys-2.
					int entryIndex = this.listIndex - 2;

					if (this.screenMode == 1)
					{

						// Clear resets the row text and removes the stored code. Any other command
						// opens a KeyInfoCanvas for that key index, which is given the row and the
						// list.
						if (priority == 4)
						{
							((List) displayable)
									.set(
											this.listIndex,
											KeyInfoCanvas.formatKey(KEYS_PREFIX + entryIndex)
													+ " - "
													+ strings.get(EMPTY_SUFFIX_KEY),
											null);
							this.settingsStore.remove(KEYS_PREFIX + entryIndex);
							return;
						}

						new KeyInfoCanvas(entryIndex, this.listIndex,
								(List) displayable);
					}
				}
			}

			if (screenNow == SCREEN_INFO)
			{

				if (this.infoState == 21)
				{
					showScreen(SCREEN_REGISTER);
					return;
				}

				if (this.infoState == 20)
				{
					if (priority == 2)
					{
						DeviceIdentity.openPlatformUrl(EMPTY_TEXT_A);
					}

					if (priority == 5)
					{

						if (((ChoiceGroup) ((Form) displayable).get(0))
								.isSelected(0))
						{
							this.settingsStore.putInt(REMINDING_KEY, 1);
						}
						checkRegistration(2);
					}
					return;
				}

				if (this.infoState == 19)
				{
					if (priority == 3)
					{
						startConnect(((TextField) ((Form) displayable)
								.get(0)).getString());
					}

					if (priority == 5)
					{
						this.listIndex = 0;
						showScreen(SCREEN_MAIN);
					}
					return;
				}

				if (this.infoState == 13)
				{
					if (priority == 6)
                    {
						// Only Yes (priority 6) deletes. Both Yes and Cancel return to a rebuilt
						// main list.
						this.addressStore.remove((String) this.addressKeys
								.elementAt(this.listIndex));
                    }
					showScreen(SCREEN_MAIN);
					return;
				}

				if (this.infoState == 12)
				{
					if (priority == 1)
					{
						DeviceIdentity.openUrl(REMOTE_URL);
						return;
					}

					if (priority == 10)
					{
						Main.clearAlert();
						Main.showAlert(null, strings.get(DETAILS_KEY), this.detailText);
						return;
					}

					// OK removes the shown message from the queue, and showScreen then displays
					// the next one or leaves the queue.
					if (priority == 6)
					{
						this.detailText = EMPTY_TEXT_A;
						showScreen(SCREEN_INFO);
						return;
					}			
				}

				// Any command on the connecting screen cancels. The client is disconnected, and
				// run() reports back when its thread ends.
				if (this.infoState == 0 && this.cancelConnectCommand != null)
				{
					this.screen.removeCommand(this.cancelConnectCommand);
					Main.client.disconnect();
				}

				if (this.infoState == 1)
				{

					if (priority == 10)
					{
						Main.clearAlert();
						Main.showAlert(null, strings.get(DETAILS_KEY), this.detailText);
						return;
					}

					if (priority == 5)
					{
						this.listIndex = 0;
						showScreen(SCREEN_MAIN);
					}

					if (priority == 3)
					{
						startConnect(null);
					}
				}

				if (this.infoState == 3 || this.infoState == 4
						|| this.infoState == 5)
				{
					this.listIndex = 0;
					showScreen(SCREEN_MAIN);
				}

				if (this.infoState == 6) {
					startConnect(null);
				}

				if (this.infoState == 7) {
					Main.exitApp();
				}

				if (this.infoState == 8) {
					showScreen(SCREEN_REGISTER);
				}

				if (this.infoState == 9)
				{
					if (priority == 7)
					{
						Main.exitApp();
						return;
					}

					if (priority == 5)
					{
						this.infoState = 10;
						this.screenTitle = ATTENTION_KEY;
						this.screenText = EMPTY_TEXT_A;
						showScreen(SCREEN_INFO);
					}

					if (priority == 3)
					{
						this.masterKey = ((TextField) ((Form) displayable)
								.get(1)).getString();
						byte[] bytes = Utils.stringToBytes (this.masterKey);
						byte[] hashedBytes = new HashDigest()
								.digest(bytes, bytes.length > 63 ? 63
										: bytes.length);
						if (this.settingsStore.getString(ENTER_PASS_KEY)
								.equals(HexCodec.encode(hashedBytes)))
						{
							checkRegistration(0);

						}
						else
						{
							Main.clearAlert();
							Main.showAlert(null, strings.get(ERROR_KEY),
									strings.get(EMPTY_TEXT_A));
						}
					}
					return;
				}

				if (this.infoState == 10 || this.infoState == 11)
				{
					if (priority == 3)
					{
						this.infoState = 9;
						this.screenTitle = EMPTY_TEXT_A;
						this.screenText = ENTER_PASS_KEY;
						showScreen(SCREEN_INFO);
					}

					if (priority == 6)
					{

						if (this.infoState == 10)
						{
							this.infoState++;
							this.screenText = EMPTY_TEXT_A;
							showScreen(SCREEN_INFO);
							return;
						}

						// The whole reset clears both stores but keeps the EMPTY_TEXT_C setting,
						// then exits the app.
						String lastValue = this.settingsStore.getString(EMPTY_TEXT_C);
						this.addressStore.clear();
						this.settingsStore.clear();
						this.settingsStore.putString(EMPTY_TEXT_C, lastValue);
						Main.exitApp();

					}
					return;
				}
			}

			if (screenNow == SCREEN_STATS)
			{

				if (priority == 6)
				{
					trafficOut = 0;
					trafficIn = 0;
					this.settingsStore.putInt(INCOMING_KEY, 0);
					this.settingsStore.putInt(OUTGOING_KEY, 0);
					showScreen(SCREEN_STATS);
				}
				else
				{
					showScreen(SCREEN_MAIN);
				}
			}

			if (screenNow == SCREEN_REGISTER)
            {

				if (priority == 6) {
					DeviceIdentity.openUrl(REMOTE_URL);
				}

				if (priority == 1) {
					checkRegistration(1);
				}

				if (priority == 3)
				{ 
					// The typed code is lowercased and reduced to letters and digits, then stored.
					// It is sent only if it is exactly 15 characters long and passes
					// validateChecksum.
					String candidate = ((TextField) ((Form) displayable)
							.get(1)).getString().toLowerCase();

					if (candidate != null)
					{
						String normalized = DeviceIdentity.toAlphanumericLower(candidate);
						this.settingsStore.putString(EMPTY_TEXT_C, normalized);
						this.listIndex = 2;

						String lowered = normalized.toLowerCase();

						this.listIndex = 3;

						if (lowered.length() == 15 && DeviceIdentity.validateChecksum(lowered))
						{
							this.listIndex = 4;
							this.settingsStore.putString(EMPTY_TEXT_C, lowered);
							this.listIndex = 5;
							trialRetries = 0;
							reserved(0, false);
							startRegistration(lowered);
							return;
						}

					}

					Main.showAlert(displayable, strings.get(ERROR_KEY), strings.get("Reg3"));
					reserved(1, false);
				}

				// Trial sends a request without a licence code. trialRetries is reset so a new
				// server is chosen.
				if (priority == 5)
				{
					trialRetries = 0;
					startRegistration(null);
				}

				if (priority == 7)
				{
					this.screenMode = 255;
					this.listIndex = 0;
					this.settingsPage = 1;
					showScreen(SCREEN_OPTIONS);
				}

				if (priority == 10)
				{
					this.screenTitle = INFO_KEY;
					this.infoState = 21;
					showScreen(SCREEN_INFO);
				}

				if (priority == 11)
				{
					Main.exitApp();
					return;
				}

				if (priority == 13)
				{
					showScreen(SCREEN_MAIN);
				}
			}

			if (screenNow == SCREEN_CONNECTING)
			{

				if (priority == 13)
				{

					// The reference is cleared, so a second Cancel does not reach the same task.
					if (activeConnectTask != null)
					{
						activeConnectTask.startThread(true);
						activeConnectTask = null;
					}
			
					showScreen(SCREEN_REGISTER);
				}
			}

		}
		catch (Exception ex)
		{
			Utils.reportCrash(
					EMPTY_TEXT_A
							+ screenNow
							+ (screenNow == SCREEN_INFO ? this.infoState + EMPTY_TEXT_A
									: "") + ":" + priority + ":"
							+ this.listIndex, this, ex);
		}
	}

	/**
	 * Names without a dot get the "microedition." prefix, so "platform" reads
	 * microedition.platform. Returns null when the property is missing or the call throws.
	 */
	public static String getSystemProperty(String name)
	{

		String value = null;

		try
		{
			value = System.getProperty((name.indexOf('.') != -1 ? "" : MICROEDITION_PROP + '.') + name);
		}
		catch (Exception ex)
		{
		}
		return value;
	}

	/**
	 * True when the profiles property names neither MIDP-2 nor MIDP-3.
	 */
	public boolean isMidp1()
	{
		if (getSystemProperty(this.PROFILES_PROP).indexOf("MIDP-2") == -1
				&& getSystemProperty(this.PROFILES_PROP).indexOf("MIDP-3") == -1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Encrypts or decrypts with the bundled key alone. It is used when re-encoding entries whose
	 * passwords were stored in the older "!^#" form. Text without the prefix is returned
	 * unchanged, and the bare prefix decrypts to EMPTY_TEXT_A.
	 */
	public String crypt(String text, boolean encrypt)
	{

		try
		{
			// encrypted values carry this prefix followed by hex data
			String prefix = "!^#";

			if (StreamCipher.key == null)
			{
				StreamCipher.key = Utils.loadResource("", 1000);
			}

			StreamCipher cipher = new StreamCipher();
			cipher.init(StreamCipher.key);

			if (encrypt)
			{
				return prefix + HexCodec.encode(cipher.process(Utils.stringToBytes (text)));
			}

			if (text.length() < 3 || !text.substring(0, 3).equals(prefix))
			{
				return text;
			}

			if (text.length() == 3)
			{
				return EMPTY_TEXT_A;
			}

			return Utils.bytesToString(cipher.process(HexCodec.decode(text.substring(3))));
		}
		catch (CipherException cx)
		{
			return text;
		}
	}

	/**
	 * Encrypts text to hex, or decrypts hex to text, with a key derived from key plus the bundled
	 * key. The derived key is cached in cachedKey and then used for every call until it is reset.
	 * Any exception gives an empty result.
	 */
	public String crypt(String text, String key, boolean encrypt)
	{

		String result = "";

		try {

			// the cipher key is derived once from the master key and the bundled key
			if (this.cachedKey == null)
			{
				if (StreamCipher.key == null)
				{
					StreamCipher.key = Utils.loadResource("", 1000);
				}

				byte[] keyBytes = Utils.stringToBytes (key);
				byte[] combined = new byte[keyBytes.length + StreamCipher.key.length];

				System.arraycopy(keyBytes, 0, combined, 0, keyBytes.length);
				System.arraycopy(StreamCipher.key, 0, combined, keyBytes.length, StreamCipher.key.length);

				// Only the first 63 bytes are hashed. A 10-byte password therefore contributes all
				// its bytes plus the first 53 bundled bytes, and a password of 63 bytes or more
				// leaves out the bundled part.
				this.cachedKey = new HashDigest().digest(combined, combined.length > 63 ? 63 : combined.length);
			}

			byte[] input;

			if (encrypt)
			{
				input = Utils.stringToBytes (text);
			}
			else
			{
				input = HexCodec.decode(text);
			}

			StreamCipher cipher = new StreamCipher();
			cipher.init(this.cachedKey);

			byte[] output = cipher.process(input);

			if (encrypt)
			{
				result = HexCodec.encode(output);
			}
			else
			{
				result = Utils.bytesToString(output);
			}
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Rewrites every address entry for the current masterKey. With oldKey null, only the password
	 * is decrypted, with the bundled-key crypt, and host and plugin tokens are kept as stored.
	 * Otherwise host, password and plugin settings are decrypted with oldKey. An exception stops
	 * the loop and leaves later entries unchanged.
	 */
	public void reencodeEntries(String oldKey)
	{

		try
		{

			Vector entries = new Vector();
			this.addressKeys = new Vector();
			this.addressStore.loadEntries(this.addressKeys, entries);

			for (int index = 0; index < entries.size(); index++)
			{
				String entry = (String) entries.elementAt(index);

				String hostPart = Utils.getTokenAt(0, entry);
				String passPart = Utils.getTokenAt(1, entry);
				String pluginPart = Utils.getTokenAt(4, entry);
				String password;

				if (oldKey == null)
				{

					password = crypt(passPart, false);
				}
				else
				{
					// Clearing before decrypting forces the key to be derived from oldKey.
					// Clearing after makes the encrypt calls below derive it from masterKey.
					this.cachedKey = null;
					hostPart = crypt(hostPart, oldKey, false);
					password = crypt(passPart, oldKey, false);
					pluginPart = crypt(pluginPart, oldKey, false);
					this.cachedKey = null;
				}
				String rebuilt = Utils.prefixWithLength(Utils.getTokenAt(6, entry),
						Utils.prefixWithLength(Utils.getTokenAt(5, entry),
						Utils.prefixWithLength(crypt(pluginPart, this.masterKey, true),
						Utils.prefixWithLength(Utils.getTokenAt(3, entry),
						Utils.prefixWithLength(Utils.getTokenAt(2, entry),
						Utils.prefixWithLength(crypt(password, this.masterKey, true),
						Utils.prefixWithLength(crypt(hostPart, this.masterKey, true), EMPTY_TEXT_A)))))));
				this.addressStore.putString((String) this.addressKeys
						.elementAt(index), rebuilt);

			}

		}
		catch (Exception ex)
		{
		}
	}

	public void handleReply(int code, String reply)
	{
		// code 100 is retried on the next server up to three times
		if (trialRetries < 3 && code == 100)
		{
			trialRetries++;
			// A retry repeats the same kind of request, with the stored code for a licence or
			// without one for a trial. Because trialRetries is now above 0, startRegistration
			// moves on to the next server instead of choosing again. Anything else is passed to
			// handleEvent with the code as the event kind.
			startRegistration(licensed ? licenceCodeValue : null);
		}
		else
		{
			handleEvent(code, null, null, reply, null);
		}
	}

	/**
	 * Builds the registration request URL, shows the connecting screen and starts a fetch. The
	 * fetch goes over HTTP for port 80 and over a socket task for port 5190. A null licence code
	 * asks for a trial and sends the locale. Otherwise the code is sent and kept in
	 * licenceCodeValue. progress records the step reached for the crash report, counting from 10
	 * on the licence path and from 20 on the trial path.
	 */
	public void startRegistration(String licenceCode)
	{

		this.detailText = EMPTY_TEXT_A;
		int progress = 0;

		try
		{
			String empty = EMPTY_TEXT_A;
			String host =  "";
			String primaryServer = 
					"sar1.regserver.example:";
			String backupServer = 
					"sar2.regserver.example:";

			if (trialRetries == 0)
			{

				// A first attempt with a stored code starts at the server that last answered.
				// Otherwise it starts at 0 or 2, depending on whether the last digit of the
				// current milliseconds is above 4, which spreads first requests over both hosts.
				if (this.settingsStore.getString(EMPTY_TEXT_C).length() > 0)
				{
					serverIndex = this.settingsStore.getInt(EMPTY_TEXT_A);
				}
				else
				{
					serverIndex = 0;
					String timeText = Long.toString(System.currentTimeMillis());

					if (timeText.charAt(timeText.length() - 1) > '4')
					{
						serverIndex = 2;
					}
				}

				if (serverIndex < 0 || serverIndex > 3)
				{
					serverIndex = 0;
				}
			}

			// port 80 goes over HTTP, port 5190 over a plain socket
			int useHttp = 1;

			switch (serverIndex)
			{
			case 0:
				host += primaryServer + "5190";
				useHttp = 0;
				break;
			case 1:
				host = host + primaryServer + "80";
				break;
			case 2:
				host += backupServer + "5190";
				useHttp = 0;
				break;
			case 3:
				host = host + backupServer + "80";
			}
			
			// The index is advanced after choosing, so retries walk through all four pairs.
			// Starting at 2, for example, tries backup socket, backup HTTP, primary socket and
			// then primary HTTP, which is exactly the four attempts allowed by handleReply.
			if (++serverIndex > 3) {
				serverIndex = 0;
			}

			String base = host + "/regServer/registration?instCode=";

			progress++;
			String withCode = base + DeviceIdentity.getDeviceHash();

			progress++;
			String withImei = withCode + "&imei=" + Utils.formEncode(DeviceIdentity.getImei());

			progress++;
			String withProduct = withImei + "&product=ZZZ_VNC_JAVA";

			progress++;
			String withVersion = withProduct + "&version=1&device=";

			progress++;
			String deviceHash = Utils.formEncode(Utils.removeChars(DeviceIdentity.getPlatform(), empty));

			// The encoded device name is cut to 50 characters.
			if (deviceHash.length() > 50)
			{
				deviceHash = deviceHash.substring(0, 50);
			}
			String withDevice = withVersion + deviceHash;

			progress++;
			// The title becomes "Reg5" for a trial or "Reg4" for a licence. The connecting screen
			// uses it as a string key.
			this.screenTitle = "Reg";

			String fullUrl;

			if (licenceCode == null)
			{
				progress = 20;
				licensed = false;
				this.screenTitle = this.screenTitle + '5';

				progress++;
				this.screenText = getSystemProperty("locale");

				progress++;
				if (this.screenText == null || this.screenText.length() == 0) {
					this.screenText = "";
				}

				progress++;
				this.screenText = Utils.removeChars(this.screenText, empty);

				progress++;
				// At most three characters of the locale are sent as the language.
				if (this.screenText.length() > 3) {
					this.screenText = this.screenText.substring(0, 3);
				}

				progress++;

				fullUrl = withDevice + "&checksum=" + DeviceIdentity.computeChecksum(DeviceIdentity.getDeviceHash())
					+ "&key=" 
					+ "" + "&lang=" + Utils.formEncode(this.screenText);
				progress++;
			}
			else
			{
				progress = 10;
				licensed = true;
				this.screenTitle = this.screenTitle + '4';
				fullUrl = withDevice + "&licenceCode=" + licenceCode;
				licenceCodeValue = licenceCode;
			}

			progress++;
			showScreen(SCREEN_CONNECTING);

			progress++;
			String encoded = Utils.percentEncode(fullUrl);

			progress++;
			registrationReply = encoded;

			if (useHttp != 0)
			{
				activeConnectTask = new HttpConnectTask();
			}
			else
			{
				activeConnectTask = new editedPassword();
			}
			activeConnectTask.startFetch(encoded, this);
			progress++;
		}
		catch (Exception ex)
		{
			Utils.reportCrash(EMPTY_TEXT_A + progress, this, ex);
		}
	}

	/**
	 * Remaps two raw key codes only on Sony Ericsson phones with phoneModel 1: -38 becomes 1 and
	 * -39 becomes 6. Every other case returns 0.
	 */
	public static int mapKeyCode(int code)
	{
		if (phoneVendor == 2 && phoneModel == 1)
		{

			if (code == -38)
			{
				return 1;
			}

			if (code == -39)
			{
				return 6;
			}
		}

		return 0;
	}

	public static void reserved(int code, boolean flag)
	{
	}

}
