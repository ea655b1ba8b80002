/*
 * Cross-checks the hand-kept R class against the resource table Robolectric loads. The first test
 * probes every id the table could hold near R's numbers and requires R to name each entry found
 * exactly as the table does. The second scans the main sources for resource uses and requires each
 * one to be a table entry under its R number.
 */
package com.cylalix.qd.plugin_jlsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The hand-kept R.java names every resource aapt compiles, and the table holds what the code uses. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    /**
     * getResourceName returns names of the form package:type/name, so R's entries get this prefix
     * to compare equal.
     */
    private static final String PKG = "com.cylalix.qd.plugin_jlsb:";

    /** R.type.name in the code, and the drawables ToolsActivity looks up by name (setIcon → getIdentifier). */
    private static final Pattern USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)|setIcon\\(\"(\\w+)\"\\)");

    private static Resources res() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    /** The table's name of a number, styles with R's '_' for aapt's '.'; null when the table lacks it. */
    private static String tableName(int id) {
        try {
            String name = res().getResourceName(id);
            int slash = name.indexOf('/');
            // Only the part after the slash is rewritten, so the package's own dots stay:
            // com.cylalix.qd.plugin_jlsb:style/App.Theme becomes
            // com.cylalix.qd.plugin_jlsb:style/App_Theme.
            return name.substring(0, slash) + name.substring(slash).replace('.', '_');
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Test
    public void everyResourceInTheTableHasItsRNumber() throws Exception {
        Map<Integer, String> r = new HashMap<>();
        // Indexed by the type byte, which is masked to 0 to 255.
        int[] last = new int[256];
        int lastType = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                r.put(id, PKG + type.getSimpleName() + "/" + f.getName());
                // An id is laid out as 0x7fTTEEEE: for example, 0x7f020005 gives type 2, entry 5,
                // and raises last[2] to at least 6.
                int t = (id >> 16) & 0xff;
                last[t] = Math.max(last[t], (id & 0xffff) + 1);
                lastType = Math.max(lastType, t);
            }
        }
        // aapt puts a resource public.xml doesn't pin in the first free entry of its type (a new type in the
        // first free type id), so one R.java lacks turns up at or before the entry after R's last.
        List<String> wrong = new ArrayList<>();
        int found = 0;
        // Going up to lastType + 1 catches a whole new type that R lacks; e up to last[t] probes
        // one entry past R's highest.
        for (int t = 1; t <= lastType + 1; t++) {
            for (int e = 0; e <= last[t]; e++) {
                // 0x7f is the app package's id byte.
                int id = 0x7f000000 | t << 16 | e;
                String actual = tableName(id);
                if (actual != null) {
                    found++;
                    if (!actual.equals(r.get(id))) {
                        wrong.add(String.format("0x%08x %s, R: %s", id, actual, r.get(id)));
                    }
                }
            }
        }
        // Without this, an empty table would leave wrong empty and pass.
        assertTrue("table entries found: " + found, found > 0);
        // Comparing with "[]" puts every mismatch into the failure message.
        assertEquals("[]", wrong.toString());
    }

    @Test
    public void everyREntryTheCodeUsesIsInTheTable() throws Exception {
        TreeSet<String> used = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the module
        // root.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = USE.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) {
                    // Group 3 is set only by the setIcon branch: setIcon("practice_tool") gives
                    // drawable/practice_tool, and R.string.ok gives string/ok. The lookbehind
                    // skips android.R.string.ok because a dot precedes R.
                    used.add(m.group(3) != null ? "drawable/" + m.group(3) : m.group(1) + "/" + m.group(2));
                }
            }
        }
        // Both branches of USE have to match something, or the scan itself is broken.
        assertTrue(used.toString(), used.contains("drawable/balance_query_top_drawable") && used.contains("drawable/practice_tool"));
        List<String> missing = new ArrayList<>();
        for (String u : used) {
            String type = u.substring(0, u.indexOf('/'));
            String name = u.substring(u.indexOf('/') + 1);
            // Looks up the nested class R$type by reflection; a name missing from R throws and
            // errors the test.
            int id = Class.forName(R.class.getName() + "$" + type).getField(name).getInt(null);
            if (!(PKG + u).equals(tableName(id))) {
                missing.add(u);
            }
        }
        assertEquals("[]", missing.toString());
    }
}
