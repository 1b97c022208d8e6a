/*
 * Round-trips items through ItemSerializer and ItemParser and compares every Item.Field
 * reflectively, using deepEquals so char arrays compare by content. One item sets every field,
 * including newlines, quotes and accents that need escaping, and a second has only an id so
 * defaults must survive too. A second test shows that the boolean passed to parse decides whether
 * unknown keys fail or are skipped.
 */
package alpha.core.model.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Item;

import common.app.util.FormatUtils;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ItemIoTest {

    @Test
    public void twoItemsSurviveSerializeThenParse() throws Exception {
        final Item a = new Item();
        a.id = "ABC1";
        a.code = "0012x";
        a.name = "Été".toCharArray();
        a.text = "line\n\"q\"";
        a.summary = "s";
        a.imageUrl = "http://i";
        a.url = "http://u";
        a.latitude = 45.123456;
        a.longitude = -7.5;
        a.x = 0.25;
        a.state = 0x21;
        a.level = 2;
        a.options = 6;
        a.suffixChars = "ab".toCharArray();
        a.xs = "c".toCharArray();
        a.marker = "m";
        a.setData("5", null, "x");
        a.beginTime = 1700000000L;
        a.endTime = 1700003600L;
        a.expiration = 17000072001234L;
        a.distance = "5";
        a.email = "e@x";
        a.around = true;
        a.timezoneOffset = -3600;
        final Item b = new Item();
        b.id = "B";
        // Both items go into one string, so the test also checks the parser keeps list order and
        // item boundaries.
        final List<Item> back = ItemParser.parse(ItemSerializer.serialize(Arrays.asList(a, b)), true);
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            for (Item.Field field : Item.Field.values()) {
                final Object value = FormatUtils.getFieldValue(i == 0 ? a : b, field.name());
                assertTrue(field.name(), Objects.deepEquals(value, FormatUtils.getFieldValue(back.get(i), field.name())));
            }
        }
    }

    @Test
    public void onlyALenientParseSkipsAnUnknownKey() throws Exception {
        final String json = "[{\"id\":\"A\",\"zz\":1}]";
        // Strict mode rejects the unknown "zz" key with IOException, while lenient mode still
        // yields item A.
        assertThrows(IOException.class, () -> ItemParser.parse(json, false));
        assertEquals("A", ItemParser.parse(json, true).get(0).id);
    }
}
