/*
 * Shows a full-screen prompt for binding a key to one action and stores the chosen key code in the
 * shared settings store under `KEYS_PREFIX` plus the action number. The constructor builds the
 * settings key and shows the canvas. `paint` reads the current binding from that key and draws
 * centred text lines. `keyPressed` either cancels, ignores the press, or saves the code, then
 * returns to the options screen. `formatKey` turns such a settings key into the quoted action name
 * shown on screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class KeyInfoCanvas extends Canvas {

    private MainMenuController app;

    private List list;
    private int index;
    private String itemKey;
    private String keyLabel;

    public KeyInfoCanvas(int keyCode, int i, List list) {

        // Full-screen mode is skipped only when `phoneVendor` is 2; every other vendor value gets
        // it.
        if (MainMenuController.phoneVendor != 2) {
            setFullScreenMode(true);
        }
        Main.ensureInit();
        app = Main.app;

        // The action number, not a hardware key, goes into the settings key: action -1 gives
        // `KEYS_PREFIX + "-1"`, which `paint`, `keyPressed` and `formatKey` all read or compare
        // against.
        this.itemKey = MainMenuController.KEYS_PREFIX + keyCode;
        this.keyLabel = "K" + keyCode;
        this.list = list;
        this.index = i;
        Main.ensureInit();
        Main.show(this);
    }

    protected void paint(Graphics g) {
        try {
            int w = getWidth();
            int h = getHeight();
            g.setColor(0xFFFFE9);
            g.fillRect(0, 0, w, h);

            g.setColor(0);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            int lineHeight = f.getHeight();

            String hintStr = "";
            
            // Without a custom binding there are eight lines: title, the "none" text, blank, A0,
            // A3, the action name, blank, A4. A nonzero stored code replaces "none" with the hint
            // plus the code in parentheses, making nine.
            int stringsNum = 8;
            
            // A stored value of 0 counts as no custom binding.
            if (this.app.settingsStore.getInt(itemKey) != 0) {
                stringsNum++;
                hintStr = this.app.strings.get(MainMenuController.CUSTOM_KEY);
            }                        
            
            int p = 0;
            String[] strings = new String[stringsNum];
            strings[p++] = this.app.strings.get("A1") + " " + formatKey(itemKey);
            if (hintStr.length() > 0) {
                strings[p++] = hintStr;
                strings[p++] = "(" + this.app.strings.get("A2") + " " 
                        + this.app.settingsStore.getInt(itemKey) + ")";
            } else {
                strings[p++] = this.app.strings.get(MainMenuController.NONE_KEY);
            }
            strings[p++] = "";
            
            strings[p++] = this.app.strings.get("A0");
            strings[p++] = this.app.strings.get("A3");
            strings[p++] = formatKey(itemKey);
            strings[p++] = "";
            strings[p++] = this.app.strings.get("A4");

            // Centres the block vertically, e.g. h=200, lineHeight=15 and nine lines gives
            // y=(200-135)/2=32; when the lines are taller than the screen it starts at the top and
            // runs off the bottom.
            int y = (h - lineHeight * stringsNum) / 2;
            if (y < 0) {
                y = 0;
            }
            for (int i = 0; i < stringsNum; i++) {
                // Each line is centred on its own width; anchor 0 is treated by MIDP as TOP|LEFT.
                int x = (w - f.stringWidth(strings[i])) / 2;
                g.drawString(strings[i], x, y + lineHeight * i, 0);
            }
        } catch (Exception e) {
        }
    }

    protected void keyPressed(int keyCode) {
        
        // The '0' key cancels and leaves the stored binding unchanged.
        if (keyCode == '0') {
            Main.app.showScreen(MainMenuController.SCREEN_OPTIONS);
            return;
        }
        
        int act;
        try {
            // `getGameAction` throws for key codes that are not valid on the device, so such
            // presses are ignored.
            act = getGameAction(keyCode);
        } catch (Exception e) {
            return;
        }        
        if (act == Canvas.RIGHT || act == Canvas.LEFT || 
                act == Canvas.DOWN || act == Canvas.UP) {
            return;
        }

        /* reject key codes already assigned to the other actions */
        String invalidKeyCodes = ",";
        // Builds a comma-delimited list of the codes bound to actions -2, -1, 0 and 1, skipping
        // the action being edited. For example ",53,35,0," means that pressing 35 is rejected. The
        // surrounding commas keep 5 from matching inside 53.
        if (!this.itemKey.equals(MainMenuController.KEYS_PREFIX + (-2))) {
            invalidKeyCodes += this.app.settingsStore.getInt(
                    MainMenuController.KEYS_PREFIX + (-2)) + ",";
        }
        if (!this.itemKey.equals(MainMenuController.KEYS_PREFIX + (-1))) {
            invalidKeyCodes += this.app.settingsStore.getInt(
                    MainMenuController.KEYS_PREFIX + (-1)) + ",";
        }
        for (byte b = 0; b < 2; b++) {
            if (!this.itemKey.equals(MainMenuController.KEYS_PREFIX + b)) {
                invalidKeyCodes += this.app.settingsStore.getInt(
                        MainMenuController.KEYS_PREFIX + b) + ",";
            }
        }
        if (invalidKeyCodes.indexOf("," + Utils.intToString(keyCode) + ",") != -1) {
            return;
        }

        // The press passed every check, so it is saved as this action's key and the options screen
        // is shown again.
        this.app.settingsStore.putInt(this.itemKey, keyCode);
        Main.app.showScreen(MainMenuController.SCREEN_OPTIONS);
    }

    /**
     * Actions -1 and -2 use the localized strings K-1 and K-2. Suffixes 0 and 1 map to "Enter" and
     * "Backspace". Any other number under the prefix gives a pair of empty quotes, and a key
     * without the prefix gives "".
     */
    public static String formatKey(String itemKey) {
        if (itemKey.equals(MainMenuController.KEYS_PREFIX + (-1))) {
            return "\"" + MainMenuController.strings.get("K-1") + "\"";
        } else if (itemKey.equals(MainMenuController.KEYS_PREFIX + (-2))) {
            return "\"" + MainMenuController.strings.get("K-2") + "\"";
        } else if (itemKey.length() > MainMenuController.KEYS_PREFIX.length() 
                && MainMenuController.KEYS_PREFIX.equals(itemKey.substring(0, 
                    MainMenuController.KEYS_PREFIX.length()))) {
            String keyName = "";
            switch (Utils.parseIntSafe(itemKey.substring(MainMenuController.KEYS_PREFIX.length()))) {
                case 0:
                    keyName = "Enter";
                    break;
                case 1:
                    keyName = "Backspace";
                    break;
            }
            return "\"" + keyName + "\"";
        }
        return "";
    }
}
