import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Writes the word file MainCanvas.loadBabble reads from the plain text "number word" lines of
 * src/main/lang: java src/build/LanguageFile.java IN OUT.
 * Layout: an int byte count, then one 4-byte offset per word from word 12 on, each counted from
 * the end of its own entry; at each offset 2 bytes the reader skips, then the word as writeUTF.
 * Numbers with no line get an empty word, so every number up to the last has an entry.
 */
public final class LanguageFile {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Vector words = new Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            // Word number 12 is entry 0. A number below 12 gives a negative index and fails, and
            // so does a line with no space.
            int index = Integer.parseInt(line.substring(0, space)) - 12;
            // Pads with empty words up to the index, so gaps and out-of-order lines still land in
            // place. A repeated number keeps its last line.
            while (words.size() <= index) {
                words.addElement("");
            }
            words.setElementAt(line.substring(space + 1), index);
        }
        in.close();

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream tableOut = new DataOutputStream(table);
        DataOutputStream entryOut = new DataOutputStream(entries);
        int count = words.size();
        for (int i = 0; i < count; i++) {
            // The distance from the end of this 4-byte entry to its word. For 3 words, entry 0
            // gives 12 - 4 + 0 = 8. If word 0 is "ab" (6 bytes with its skip and length), entry 1
            // gives 12 - 8 + 6 = 10.
            tableOut.writeInt(count * 4 + entries.size() - (i * 4 + 4));
            entryOut.writeShort(0);
            entryOut.writeUTF((String) words.elementAt(i));
        }

        // OUT needs a directory part; mkdirs creates it if absent.
        new File(args[1]).getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
        // The count covers the offsets and words but not these 4 bytes.
        out.writeInt(table.size() + entries.size());
        table.writeTo(out);
        entries.writeTo(out);
        out.close();
    }
}
