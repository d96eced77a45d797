/*
 * Provides static helpers used across the program: crash and error reporting, number and string
 * parsing, and length-prefixed string records. It also covers byte and hex conversion, loading
 * resources and images from "/r/", creating commands, and URL and form encoding. The reporting,
 * text-loading and command helpers read static state from `Main.app` and `MainMenuController`. The
 * two loggers also keep a short trail of crash points in the settings key "E", newest first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Utils {
   
    public static void logError(String s, Exception e) {
        reportCrash(s, null, e);
    }
    
    /**
     * Prints the message, prepends `where` to the trail in "E", then shows an error alert. Any
     * exception raised while reporting is swallowed, so reporting cannot throw.
     */
    public static void reportCrash(String where, Object stack, Exception e) {
        try {
            String msg = where;

            if (e != null) {
                msg += "\n\n";
                msg += Main.app.strings.get(MainMenuController.EXCEPTION_KEY) + ": ";
                msg += e.toString() + " " + e.getMessage();
            }

            System.out.println(msg);

            Main.ensureInit();

            if (Main.app.settingsStore != null) {                 
                Main.ensureInit();
                // With where "load" and a stored "save_", the trail becomes "load_save_"; only the
                // first 100 characters are kept, so the oldest entries drop off the end.
                String log = where + "_" + Main.app.settingsStore.getString("E");
                if (log.length() > 100) {
                    log = log.substring(0, 100);
                }
                Main.ensureInit();
                Main.app.settingsStore.putString("E", log);                                   
            }           

            Main.ensureInit();
            Main.showAlert(null, Main.app.strings.get(MainMenuController.ERROR_KEY), "Crash point: " + msg);                  
        } catch (Exception ee) {            
        }
    }

    /**
     * Unlike `reportCrash` it shows no alert and stores the whole message, exception text
     * included, in the trail.
     */
    public static void logException(String where, Exception e) {        
        try {
            String msg = where;
            if (e != null) {
                msg += " " + e.toString() + " " + e.getMessage();
            }
            System.out.println(msg);
            Main.ensureInit();
            if (Main.app.settingsStore != null) {
                Main.ensureInit();
                msg = msg + "_" + Main.app.settingsStore.getString("E");
                if (msg.length() > 100) {
                    msg = msg.substring(0, 100);
                }
                Main.ensureInit();
                Main.app.settingsStore.putString("E", msg);
            }
        } catch (Exception ex) {            
        }
    }
    
    public static void printLine(String l) {
        System.out.println(l);
    }

    /**
     * Returns -1 on any parse failure, so an input of "-1" cannot be told apart from bad input.
     */
    public static int parseIntSafe(String s) {
        int r = -1;
        try {
            r = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return r;
    }

    public static int parseHex(String s) {
        int r = -1;
        try {
            r = Integer.parseInt(s, 16);
        } catch (Exception e) {
        }
        return r;
    }

    public static String intToString(int i) {
        return Integer.toString(i);
    }

    public static String toHex(int i) {
        return Integer.toHexString(i);
    }

    /**
     * Reads a record of the form "<hex length> <text>": "5 hello world" gives "hello". A length
     * that runs past the end of the string gives "".
     */
    public static String readLengthPrefixed(String s) {
        String r = "";
        int sep = s.indexOf(" ");
        if (sep != -1 && sep <= s.length()) {
            int l = Utils.parseHex(s.substring(0, sep));
            if (sep + 1 + l <= s.length()) {
                r = s.substring(sep + 1, sep + 1 + l);
            }
        }
        return r;
    }

    /**
     * Returns what follows the record: "5 hello world" gives " world".
     */
    public static String restAfterPrefixed(String s) {
        String r = "";
        int sep = s.indexOf(" ");
        if (sep != -1 && sep <= s.length()) {
            int l = Utils.parseHex(s.substring(0, sep));
            if (sep + 1 + l <= s.length()) {
                r = s.substring(sep + 1 + l);
            }
        }
        return r;
    }

    /**
     * Builds the record read by `readLengthPrefixed`: ("hello", "") gives "5 hello", with `begin`
     * placed before the length.
     */
    public static String prefixWithLength(String s, String begin) {
        return begin + Utils.toHex(s.length()) + " " + s;
    }

    /**
     * Walks concatenated records by jumping over each declared length, so record text may contain
     * spaces. For "2 ab3 cde": j=1 and i=4 give "ab" at index 0, then j=5 and i=9 give "cde" at
     * index 1. A missing index or malformed input gives "".
     */
    public static String getTokenAt(int index, String str) {
        try {
            String s = str;
            int p = 0;
            int i = 0;
            int j = -1;
            while ((j = s.indexOf(" ", i)) != -1) {
                i = j + Utils.parseHex(s.substring(i, j)) + 1;
                if (p == index) {
                    return s.substring(j + 1, i);
                }
                p++;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Keeps only the low 32 bits: 0x01020304 gives {04,03,02,01}; `longToBigEndian` gives
     * {01,02,03,04}.
     */
    public static byte[] longToLittleEndian(long value) {
        byte[] al = new byte[4];
        for (int i = 0; i < 4; i++) {
            al[i] = (byte) (value >>> (8 * i));
        }
        return al;
    }

    public static byte[] longToBigEndian(long value) {
        byte[] al = new byte[4];
        for (int i = 0; i < 4; i++) {
            al[3 - i] = (byte) (value >>> (8 * i));
        }
        return al;
    }
    
    public static int readIntLittleEndian(byte[] buf, int offset) {
        int b1 = buf[offset++];
        int b2 = buf[offset++];
        int b3 = buf[offset++];
        int b4 = buf[offset++];
        // Masking each byte with 0xFF undoes the sign extension of `byte`; without it a byte such
        // as 0xFF would set all the higher bits.
        return ((b1 & 0xFF) << 0) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24);
    }

    /**
     * Produces Java array-literal text, e.g. {0x0A, -1} gives "0x0a,(byte)0xff,". Negative bytes
     * get the cast because literals above 0x7F do not fit in `byte`. Every entry, including the
     * last, is followed by a comma.
     */
    public static String toHexLiteral(byte[] ba) {
        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (int i = 0; i < ba.length; i++) {
            if (ba[i] < 0) {
                sb.append("(byte)");
            }
            sb.append("0x");
            if ((ba[i] & 0xff) < 16) {
                sb.append("0");
            }
            String x = Long.toString(ba[i] & 0xff, 16);
            sb.append(x);
            sb.append(",");
        }
        return sb.toString();
    }
    
    public static Object bytesToImage(byte b[]) {
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Reads two hex digits every three characters, the layout `bytesToSpacedHex` writes. "0a ff"
     * has length 5, giving 1 plus 1 for the remainder, so two bytes, with "ff" taken from
     * positions 3 to 5.
     */
    public static byte[] hexToBytes(String line) {
        int len = (line.length() / 3);
        if ((line.length() % 3) > 0) {
            len++;
        }
        byte[] hd = new byte[len];

        for (int i = 0; i < hd.length; i++) {
            String s = line.substring(i * 3, (i * 3) + 2);
            hd[i] = (byte) Integer.parseInt(s, 16);
        }
        return hd;
    }

    public static String bytesToSpacedHex(byte ba[]) {
        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (int i = 0; i < ba.length; i++) {
            if ((ba[i] & 0xff) < 16) {
                sb.append("0");
            }
            String x = Long.toString(ba[i] & 0xff, 16);
            sb.append(x);
            sb.append(" ");
        }
        return sb.toString();
    }
    
    /**
     * True only when `s` has exactly `length` bytes and equals `frag[start..start+length)`.
     */
    public static boolean regionMatches(byte s[], byte frag[], int start, int length) {
        if (s.length != length || start + length > frag.length) {
            return false;
        }
        int i;
        for (i = 0; i < s.length; i++) {
            if (s[i] != frag[i + start]) {
                break;
            }
        }
        if (i < s.length) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Replaces non-overlapping matches from left to right: ("aaa", "aa", "b") gives "ba". An empty
     * or null search string returns `s` as is, since an empty pattern would match at every
     * position.
     */
    public static String replaceAll(String s, String s1, String s2) {        
        if (s1 == null || s1.length() == 0) {
            return s;
        }
        String result = "";
        int i = 0;
        int p = 0;
        while (i < s.length() && (p = s.indexOf(s1, i)) != -1) {
            result = result + s.substring(i, p) + s2;
            i = p + s1.length();
        }
        if (i < s.length()) {
            result += s.substring(i, s.length());
        }
        return result;
    }    
    
    /**
     * With a locale suffix it loads "<base>_<suffix>", skips the first two bytes and decodes the
     * rest as UTF-16 little-endian pairs. Without one it uses the platform default charset. Files
     * are capped at 10000 bytes, and a missing or empty resource gives "".
     */
    public static String loadText(String base) {
        if (MainMenuController.localeSuffix.length() > 0) {
            base += "_" + MainMenuController.localeSuffix;
        }
        byte b[] = loadResource(base, 10000);
        String r = "";
        if (b != null) {
            if (MainMenuController.localeSuffix.length() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 2; i < b.length; i += 2) {
                    sb.append((char) ((b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8)));
                }
                r = sb.toString();
            } else {
                r = new String(b);
            }
        }
        return r;
    }

    public static byte[] loadResource(String base, int maxLength) {
        byte[] r = null;
        InputStream is = null;
        try {
            // Resources are looked up as "/r/<base>.c" relative to the application class.
            String name = "/r/" + base + ".c";
            is = Main.app.getClass().getResourceAsStream(name);
            if (is == null) {
                return null;
            }
            byte[] b = new byte[maxLength];

            DataInputStream dis = new DataInputStream(is);
            int offs = 0;
            int max = 64;
            int l = 0;
            // The first read may fill the whole buffer; later reads take 64 bytes at a time, at
            // most what is left of it, and the loop ends at end of stream or once the buffer is full.
            while (l != -1 && offs < maxLength) {
                if (offs == 0) {
                    l = is.read(b);
                } else {
                    l = is.read(b, offs, Math.min(max, maxLength - offs));
                }
                if (l > 0) {
                    offs += l;
                }
            }            
            // The buffer is trimmed to the bytes actually read; an empty stream gives null, the
            // same result as a missing resource.
            int len = -1;
            if (offs > 0) {
                len = offs;
            }

            if (len == -1) {
                r = null;
            } else {
                r = new byte[len];
                System.arraycopy(b, 0, r, 0, len);
            }
            dis.close();
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return r;
    }
   
    public static Image loadImage(String name) {
        Image r = null;
        try {        
            r = Image.createImage(name);
        } catch (Exception e) {
        }
        return r;
    }

    private static int imageStyle = 0;
    private static Image[] imageCache = null;
    
    public static Image getImage(int i) {
        return getStyledImage(i, 0);
    }
    
    /**
     * Caches up to 35 images by index, so `i` must be 0 to 34. Asking for a different style
     * discards the whole cache, so every image is reloaded and rotated for the new style. Style 2
     * rotates 270 degrees, any other nonzero style 90 degrees, and 0 none. An image that fails to
     * load stays null and is retried on the next call.
     */
    public static Image getStyledImage(int i, int style) {
                
        if (imageCache == null || style != imageStyle) {
            imageCache = new Image[35];
        }

        if (imageCache[i] == null) {
            imageCache[i] = loadImage("/r/" + Utils.intToString(i) + ".png");            

            if (style != 0 && imageCache[i] != null) {
                int mode = Sprite.TRANS_ROT90;

                if (style == 2) {
                    mode = Sprite.TRANS_ROT270;
                }

                imageCache[i] = Image.createImage(imageCache[i], 0, 0,
                                  imageCache[i].getWidth(), imageCache[i].getHeight(), mode);
            }
        }
        
        imageStyle = style;
        
        return imageCache[i];
    }
       
    /**
     * The label is "" when the strings are not loaded yet; the command is attached only when a
     * displayable is given.
     */
    public static Command createCommand(Displayable d, String labelKey, int type, int priority) {        
        String str = "";
        if (Main.app.strings != null) {        
            str = Main.app.strings.get(labelKey);
        }
        Command r = new Command(str, type, priority);
        if (d != null) {
            d.addCommand(r);
        }
        return r;
    }

    public static String unescapeJava(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer(length);        

        boolean appendChar = true;

        for (int m = 0; m < length; m++) {
            char c = (char) data[m + offset];

            if (!appendChar && (c == 'u') && ((m + 5) <= (length))) {                
                String s = new String(data, m + offset + 1, 4);                
                c = (char) Utils.parseHex(s);
                m += 4;
                appendChar = true;
            }
            
            if (c == '\\') {
                appendChar = !appendChar;
            } else if (!appendChar) {
                // any other escape: n, t and r stand for their control characters
                int e = "ntr".indexOf(c);
                c = e == -1 ? c : "\n\t\r".charAt(e);
                appendChar = true;
            }
            
            if (appendChar) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public static void sleepForever() {
        try {
            // Sleeps 10,000,000 ms, about 2.8 hours; an interruption ends it early without notice.
            Thread.currentThread().sleep(10000000);
        } catch (InterruptedException ie) {
        }        
    }

    /**
     * Adds the length to the sum of each signed byte times its index: {1,2,3} gives 3+0+2+6=11.
     */
    public static int checksum(byte[] s) {
        int r = s.length;
        for (int i = 0; i < s.length; i++) {
            r += s[i] * i;
        }
        return r;
    }

    /**
     * The appended space closes the last word, and runs of spaces are skipped because a gap of one
     * position is not counted as a word. For "a  bc d", index 1 gives "bc". An index past the last
     * word gives "".
     */
    public static String getWordAt(String text, int index) {
        String r = "";
        String s = text + " ";
        int ix1 = -1;
        int ix2 = -1;
        int k = 0;
        while ((ix1 = s.indexOf(" ", ix1 + 1)) != -1) {
            if (ix2 + 1 != ix1) {
                if (k == index) {
                    return s.substring(ix2 + 1, ix1);
                }
                k++;
            }
            ix2 = ix1;
        }
        r.trim();
        return r;
    }
       
    /**
     * Returns false when the class cannot be found, so callers can test whether an optional API is
     * present.
     */
    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Exception ex) {
            return false;
        }        
    }

    /**
     * Formats one decimal place from integer tenths: 1536 gives 15 tenths, shown as "1.5 Kb". The
     * "0" padding turns 100 bytes into "0.0 Kb".
     */
    public static String formatSize(int num) {        
        if (num < 100) {
            return num + " Bytes";
        } else if (num < 1024 * 1024) {
            String sn = Utils.intToString(num * 10 / 1024);            
            if (sn.length() == 1) {
                sn = "0" + sn;
            }
            sn = sn.substring(0, sn.length() - 1) + "." 
                    + sn.substring(sn.length() - 1);
            sn += " Kb";
            return sn;
        }
        // The multiplication is done in `long` because num*10 would overflow `int` for sizes above
        // about 214 MB.
        String sn = Utils.intToString((int) ((long) num * 10 / (1024 * 1024)));
        if (sn.length() == 1) {
            sn = "0" + sn;
        }
        sn = sn.substring(0, sn.length() - 1) + "."
                + sn.substring(sn.length() - 1);
        sn += " Mb";        
        return sn;
    }
    
    /**
     * Writes two bytes per char, low byte first; `bytesToString` reverses this and ignores an odd
     * trailing byte.
     */
    public static byte[] stringToBytes(String s) {
        byte r[] = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            r[i * 2] = (byte) (((int) s.charAt(i)) & 0xFF);
            r[i * 2 + 1] = (byte) (((int) s.charAt(i)) >> 8);
        }
        return r;
    }

    public static String bytesToString(byte[] s) {
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < s.length / 2; i++) {
            r.append((char) ((s[i * 2] & 0xFF) | ((s[i * 2 + 1] & 0xFF) << 8)));
        }
        return r.toString();
    }

    public static String removeChars(String s, String charSet) {
        String r = s;
        for (int i = 0; i < charSet.length(); i++) {
            r = Utils.replaceAll(r, charSet.substring(i, i + 1), "");
        }
        return r;
    }

    /**
     * Keeps letters, the range '-' to ':' (hyphen, dot, slash, digits, colon) and = ? & %.
     * Everything else becomes '%' plus lowercase hex, e.g. ' ' gives "%20" and '\n' gives "%0a".
     * Chars above 0xFF give more than two hex digits, and an existing '%' passes through
     * unchanged.
     */
    public static String percentEncode(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c >= 'a' && c <= 'z') 
                    || (c >= 'A' && c <= 'Z') 
                    || (c >= '-' && c <= ':') 
                    || c == '=' || c == '?' || c == '&' || c == '%') {
                sb.append(c);
            } else {
                sb.append('%');
                if (c < 16) {
                    sb.append("0");
                }
                sb.append(Utils.toHex((int)c));
            }
        }
        return sb.toString();
    }

    public static void fillRandom(byte buffer[]) {        
        if (buffer == null || buffer.length == 0) {
            return;
        }
        // The first two bytes come from the current time scaled by the buffer length. Each later
        // byte k is k times the sum of entries 1 and 2, and entry 2 is read at k=2 before it is
        // overwritten.
        buffer[0] = (byte) (System.currentTimeMillis() * buffer.length);
        if (buffer.length == 1) {
            return;
        }
        buffer[1] = (byte) (System.currentTimeMillis() * buffer.length / 256);
        
        for (int k = 2; k < buffer.length; k++) {
            buffer[k] = (byte)(k * (buffer[1] + buffer[2]));                        
        }
    }
    
    public static String lineSeparator() {        
        // Vendor 3 gets "\n" and vendor 2 gets "\r"; any other value gets "\r\n".
        if (MainMenuController.phoneVendor == 3) {
            return "\n";
        } else if (MainMenuController.phoneVendor == 2) {
            return "\r";
        }            
        return "\r\n";
    }

    /**
     * Encodes the platform-default bytes: unreserved characters are kept, a space becomes '+', and
     * the rest become "%XX" in uppercase. A negative byte such as 0xC3 becomes char 0xFFC3, and
     * (c/16)%16 and c%16 still give "%C3". Any failure returns the input unchanged.
     */
    public static String formEncode(String original) {
        if (original == null) {
            return null;
        }

        try {
            byte[] bytes = original.getBytes();
            StringBuffer buffer = new StringBuffer(original.length() * 2);
            for (int i = 0; i < bytes.length; i++) {
                char c = (char) bytes[i];

                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9'
                    || c == '.' || c == '-'
                    || c == '*' || c == '_'
                    || c == '/' || c == '~') {
                    buffer.append(c);
                } else if (c == ' ') {
                    buffer.append('+');

                } else {
                    buffer.append('%');
                    buffer.append(Integer.toHexString((c / 16) % 16).
                        toUpperCase());
                    buffer.append(Integer.toHexString(c % 16).toUpperCase());
                }
            }
            return buffer.toString();
        } catch (Throwable throwable) {
            return original;
        }
    }
    
}
