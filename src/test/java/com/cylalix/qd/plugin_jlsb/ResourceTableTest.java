package com.cylalix.qd.plugin_jlsb;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The hand-kept R.java and the resource table aapt compiles must agree, entry by entry. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    @Test
    public void everyREntryNamesTheResourceWithItsNumber() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        int count = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                String expected = "com.cylalix.qd.plugin_jlsb:" + type.getSimpleName() + "/" + f.getName();
                String actual;
                try {
                    String name = res.getResourceName(f.getInt(null));
                    int slash = name.indexOf('/');
                    actual = name.substring(0, slash) + name.substring(slash).replace('.', '_');
                } catch (Resources.NotFoundException e) {
                    actual = "missing";
                }
                if (!expected.equals(actual)) {
                    wrong.add(expected + " -> " + actual);
                }
                count++;
            }
        }
        assertEquals(1366, count);
        assertEquals("[]", wrong.toString());
    }
}
