/*
 * Reads the boxal.inf resource as lines of comma-separated fields, stores each line under the
 * integer before its first comma, and copies chosen fields into the public static flags. hasEntry
 * and getIntEntry both fetch text through getEntryField, which walks the commas of a stored line
 * and caches the last line looked up. The table is dropped after the flags are set, so later
 * lookups find no entries and give false or -999. loadConfig returns true only if the whole
 * resource was read and every field it asks for parsed.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Feature flags read from boxal.inf, one line per key in the form
 * "key,field,field,...".
 */
public final class GameConfig {

    /**
     * Set from key 2; fixedSleepMs is field 1 of that line.
     */
    public static boolean fixedSleep = false;
    public static int fixedSleepMs = 0;
    static boolean spare = false;
    /**
     * Set from key 11; paintGapMs is field 1 of that line.
     */
    public static boolean pauseOnPaintGap = false;
    public static int paintGapMs = 0;
    public static boolean noIdleCount = false;
    /**
     * Set from key 21; fields 1 and 2 give the width and height.
     */
    public static boolean sizeOverride = false;
    public static int overrideWidth = 0;
    public static int overrideHeight = 0;
    /**
     * Set from key 74; volumeLevel is field 1 of that line.
     */
    public static boolean volumeEnabled = false;
    public static int volumeLevel = 0;
    public static boolean prefetchEnabled = false;
    public static boolean realizeEnabled = false;
    public static boolean deallocateEnabled = false;
    public static boolean closeEnabled = false;
    public static boolean loopForever = false;
    public static boolean crashOnPaint = false;
    /**
     * Set when key 131 is present; portraitOnlyEnabled needs field 1 of that line to equal 1.
     */
    public static boolean portraitOnly = false;
    public static boolean portraitOnlyEnabled = false;
    public static boolean flagUnused = false;
    public static boolean pauseEnabled = false;

    private static Hashtable entries = null;
    /**
     * One-slot cache of the last looked-up line, so successive fields of the
     * same key skip the hashtable lookup.
     */
    private static int cachedKey = -1;
    private static String cachedLine;

    public static boolean loadConfig() {
        final String path = "/boxal.inf";
        InputStream stream;
        try {
            // With no resource, closeEnabled is cleared and every other flag keeps its current
            // value.
            if ((stream = GameConfig.class.getResourceAsStream(path)) == null) {
                System.out.println("no stream");
                closeEnabled = false;
                return false;
            }
            StringBuffer buf = new StringBuffer();
            try {
                entries = new Hashtable();
                int ch;
                // Reads one byte at a time and casts it to char, so each byte becomes one
                // character. Text after the last newline never reaches the table.
                while ((ch = stream.read()) != -1) {
                    char c = (char) ch;
                    if (c == '\n') {
                        String line = buf.toString();
                        // The key is the text before the first comma.
                        int comma = line.indexOf(',');
                        if (comma == -1) {
                            // A line with no comma is all key, less a trailing '\r'.
                            comma = line.endsWith("\r") ? line.length() - 1 : line.length();
                        }
                        // A key that is not an integer throws here, and the catch below makes the
                        // whole load return false. A repeated key keeps only its last line, and a
                        // blank line is passed over.
                        if (comma > 0) {
                            entries.put(new Integer(Integer.parseInt(line.substring(0, comma))), line);
                        }
                        // Empties the buffer so the next line starts fresh.
                        buf.delete(0, buf.length());
                    } else {
                        buf.append(c);
                    }
                }
                stream.close();

                hasEntry(1, 0);
                fixedSleep = hasEntry(2, 0);
                fixedSleepMs = getIntEntry(2, 1);
                pauseOnPaintGap = hasEntry(11, 0);
                paintGapMs = getIntEntry(11, 1);
                noIdleCount = hasEntry(12, 0);
                hasEntry(13, 0);
                hasEntry(14, 0);
                sizeOverride = hasEntry(21, 0);
                overrideWidth = getIntEntry(21, 1);
                overrideHeight = getIntEntry(21, 2);
                hasEntry(22, 0);
                hasEntry(25, 0);
                hasEntry(26, 0);
                hasEntry(28, 0);
                hasEntry(41, 0);
                getIntEntry(41, 1);
                getIntEntry(41, 2);
                getIntEntry(41, 3);
                getIntEntry(41, 4);
                getIntEntry(41, 5);
                getIntEntry(41, 6);
                getIntEntry(41, 7);
                getIntEntry(41, 8);
                getIntEntry(41, 9);
                getIntEntry(41, 10);
                getIntEntry(41, 11);
                getIntEntry(41, 12);
                getIntEntry(41, 13);
                getIntEntry(41, 14);
                getIntEntry(41, 15);
                getIntEntry(41, 16);
                getIntEntry(41, 17);
                getIntEntry(41, 18);
                getIntEntry(41, 19);
                hasEntry(61, 0);
                hasEntry(73, 0);
                volumeEnabled = hasEntry(74, 0);
                volumeLevel = getIntEntry(74, 1);
                prefetchEnabled = hasEntry(77, 0);
                realizeEnabled = hasEntry(78, 0);
                deallocateEnabled = hasEntry(79, 0);
                closeEnabled = hasEntry(80, 0);
                hasEntry(81, 0);
                hasEntry(82, 0);
                loopForever = hasEntry(83, 0);
                portraitOnly = hasEntry(131, 0);
                // A missing key or field gives -999, so this stays false unless field 1 is exactly
                // 1.
                portraitOnlyEnabled = getIntEntry(131, 1) == 1;
                crashOnPaint = hasEntry(208, 0);
                pauseEnabled = hasEntry(213, 0);
                hasEntry(231, 0);
                // Fields are only read inside this method, so the table can go once every flag is
                // set.
                entries = null;
                return true;
            } catch (Exception e) {
                System.out.println(e.toString());
                stream.close();
                return false;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Always reads field 0, which is the key text itself, so the result is true exactly when a
     * line for key was stored.
     */
    private static boolean hasEntry(int key, int field) {
        if (entries == null) {
            return false;
        }
        String value;
        if ((value = getEntryField(key, 0)) != null) {
            if (value.equals("")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Gives -999 for a missing key, a missing field or an empty field. A field that is not an
     * integer throws NumberFormatException. Example: for line "21,240,320", field 1 gives 240,
     * field 2 gives 320, and field 3 gives -999.
     */
    private static int getIntEntry(int key, int field) {
        if (entries == null) {
            return -999;
        }
        String value;
        if ((value = getEntryField(key, field)) != null) {
            if (value.equals("")) {
                return -999;
            }
            return Integer.valueOf(value).intValue();
        }
        return -999;
    }

    private static String getEntryField(int key, int field) {
        if (entries == null) {
            return null;
        }
        // Reading several fields of one key in a row looks it up in the table only once.
        if (cachedKey != key) {
            if ((cachedLine = (String) entries.get(new Integer(key))) == null) {
                // After a miss the cache holds no key, so the next call goes back to the table.
                cachedKey = -1;
                return null;
            }
            cachedKey = key;
        }
        int pos = -1;
        int newPos = -1;
        // Moves past field commas in turn. Example: in "74,1,60", field 1 stops at the comma at
        // index 2.
        for (int i = 0; i < field; i++) {
            if ((newPos = cachedLine.indexOf(',', pos + 1)) == -1) {
                return null;
            }
            pos = newPos;
        }
        if ((newPos = cachedLine.indexOf(',', pos + 1)) == -1) {
            // The last field runs to the end of the line, and trim drops a trailing '\r'.
            return cachedLine.substring(pos + 1).trim();
        }
        // Example: for "74,1,60", field 1 is the text between indexes 2 and 4, which is "1".
        return cachedLine.substring(pos + 1, newPos).trim();
    }
}
