/*
 * Checks JSON's typed readers and plain-object conversion under a comma-decimal locale, and that
 * arrays and objects keep their parsed values after changes. It also checks equality of scalars,
 * and that a map entry with a non-string key or a list value has no key in keys() and is left out
 * of values().
 */
package com.briderio.container.general;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JSONTest {

    @Test
    public void numbersReadAsFloatsBooleansAndPlainValuesWhateverTheLocale() {
        assertEquals(Float.valueOf(1.5f), new JSON("1.5").floatValue());
        // The integer literal 3 does not read as a float and gives null.
        assertNull(new JSON("3").floatValue());
        JSON call = new JSON("{\"on\": 1, \"off\": 0}");
        // The numbers 1 and 0 read as true and false.
        assertEquals(Boolean.TRUE, call.get("on").boolValue());
        assertEquals(Boolean.FALSE, call.get("off").boolValue());

        Locale locale = Locale.getDefault();
        // German formatting uses a comma decimal separator, so parsing must not depend on the
        // default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5, new JSON("1.5").toPlainObject());
            // Exponent forms with whole values become Long: 1e5 gives 100000L and 2E+2 gives 200L,
            // while 1.5 above stays a Double.
            assertEquals(100000L, new JSON("1e5").toPlainObject());
            assertEquals(200L, new JSON("2E+2").toPlainObject());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void changedArraysAndObjectsKeepTheirParsedValues() {
        JSON list = new JSON("[{\"k\": 1}]");
        list.push(2);
        assertEquals(Integer.valueOf(1), list.get(0).get("k").intValue());
        // The parsed 1 comes back as Long 1L, while the pushed 2 stays the Integer it was given.
        assertEquals(Arrays.asList(Collections.singletonMap("k", 1L), 2), list.toPlainObject());

        String text = "{\"a\": {\"b\": [1, \"x\"]}, \"c\": 2}";
        JSON object = new JSON(text);
        object.set("c", 2);
        // Setting c to its existing value 2 leaves the tree equal to a fresh parse of the same
        // text.
        assertEquals(new JsonParser().parse(text), object.jsonElement());
        assertTrue(object.equals(new JSON(text)));
    }

    @Test
    public void equalScalarsAreEqualAndUnreadableEntriesHaveNoKey() {
        JSON five = JSON.Primitive(5);
        assertTrue(five.equals(five));
        assertTrue(JSON.Primitive("x").equals(JSON.Primitive("x")));

        HashMap<Object, Object> map = new HashMap<>();
        map.put("a", 1);
        map.put("list", new ArrayList<String>());
        map.put(3, "x");
        // Only "a" remains: the integer key 3 and the ArrayList value are both dropped, so
        // values() also holds one entry.
        assertEquals(Collections.singletonList("a"), new JSON(map).keys());
        assertEquals(1, new JSON(map).values().size());
    }
}
