/*
 * Plain JUnit tests, with no Robolectric, for ResponseHelper's JSON readers and text-to-number
 * parsing over one shared parsed object. They pin the fallback values: false, null or an empty
 * string for an absent key, a JSON-null key, a wrong-typed key or a null object, and 0 for text
 * that cannot be read as a number.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** ResponseHelper's readers never throw: present, missing, JSON-null and wrong-typed keys. */
public class ResponseHelperTest {
    /**
     * One object covers each case: a boolean, an array, a string, a number, an explicit null and a
     * nested object.
     */
    private final JsonObject o = JsonParser.parseString(
            "{\"paid\":true,\"plans\":[1,2],\"name\":\"Gold\",\"price\":499,\"gone\":null,\"obj\":{\"a\":1}}")
            .getAsJsonObject();

    @Test
    public void readersAnswerPresentKeys() {
        assertTrue(ResponseHelper.getBoolean(o, "paid"));
        assertEquals(2, ResponseHelper.getArray(o, "plans").size());
        assertEquals("Gold", ResponseHelper.getString(o, "name"));
        // A JSON number read through getString comes back as its text.
        assertEquals("499", ResponseHelper.getString(o, "price"));
    }

    @Test
    public void missingNullAndWrongTypedKeysGiveDefaults() {
        for (String key : new String[] {"absent", "gone"}) {
            assertFalse(ResponseHelper.getBoolean(o, key));
            assertNull(ResponseHelper.getArray(o, key));
            assertEquals("", ResponseHelper.getString(o, key));
        }
        assertNull(ResponseHelper.getArray(o, "name"));
        assertFalse(ResponseHelper.getBoolean(o, "plans"));
        assertEquals("", ResponseHelper.getString(o, "obj"));
        assertFalse(ResponseHelper.getBoolean(null, "paid"));
    }

    @Test
    public void numbersAreReadOffFormattedText() {
        // The prefix symbol and the thousands comma are stripped before parsing, so the text
        // yields 1299.5.
        assertEquals(1299.5f, ResponseHelper.parseFloat("\u20b91,299.50"), 0.001f);
        assertEquals(1299, ResponseHelper.parseInt("\u20b91,299"));
        assertEquals(0, ResponseHelper.parseInt(null));
        // Eleven digits exceed the int range, and parseInt answers 0 instead of throwing.
        assertEquals(0, ResponseHelper.parseInt("99999999999"));
        assertEquals("Reboot device", ResponseHelper.labelFor("reboot_device"));
        // A key with no known label is returned unchanged.
        assertEquals("custom_key", ResponseHelper.labelFor("custom_key"));
    }
}
