/*
 * Exercises ItemFormatter's title, location, extras, image-link and link builders, and the
 * WarningCodes lookups, on hand-built items. Every localized string passes through KeyLocalizer,
 * which echoes the key and its arguments, so each expected string records which keys were asked
 * for and in what order. item() builds items that differ only in code, suffix, state bits and
 * option bits. The helpers each run one append call into a fresh StringBuilder.
 */
package app.alerts;

import static org.junit.Assert.*;

import alpha.core.model.Category;
import alpha.core.model.Item;
import common.view.DisplayOptions.DisplayMode;
import app.alerts.BaseItemFormatter.ImageLink;

import java.util.*;

import org.junit.Test;

public class ItemFormatterTest {
    /** Returns the key without "android.core." and the args joined by '|'; null for the keys given. */
    static class KeyLocalizer implements BaseItemFormatter.Localizer {
        /**
         * Stripped keys that getString answers with null, imitating a missing resource so that the
         * formatter's fallbacks run.
         */
        final List<String> unknown;
        KeyLocalizer(String... unknown) { this.unknown = Arrays.asList(unknown); }
        public String getString(String key, Object... args) {
            String k = key.substring(13);
            // The match uses the stripped key before any argument is appended, so a listed key is
            // missing whatever arguments it gets.
            if (unknown.contains(k)) return null;
            for (Object a : args) k += "|" + a;
            return k;
        }
        public String formatDate(long time) { return "D" + time; }
        public String formatCategory(Item item) { return "C"; }
        public String formatCoordinates(double lat, double lng) { return lat + "," + lng; }
    }

    final ItemFormatter f = new ItemFormatter();
    final KeyLocalizer l = new KeyLocalizer();

    /**
     * Every item gets the id "fr1-7". options is cast to short, so bits above 15 are lost, and a
     * null suffix stays null rather than empty.
     */
    static Item item(String code, String suffix, long state, int options) {
        Item i = new Item();
        i.id = "fr1-7";
        i.code = code;
        i.suffixChars = suffix == null ? null : suffix.toCharArray();
        i.state = state;
        i.options = (short) options;
        return i;
    }

    String title(Category c, Item i, DisplayMode m) throws Exception {
        StringBuilder sb = new StringBuilder();
        assertTrue(f.appendTitle(c, i, m, sb, l));
        return sb.toString();
    }

    String loc(Item i, DisplayMode m) throws Exception {
        StringBuilder sb = new StringBuilder();
        f.appendLocation(null, i, m, sb, l);
        return sb.toString();
    }

    String extras(Item i, DisplayMode m) {
        StringBuilder sb = new StringBuilder();
        f.appendExtras(m, new Category(), i, sb, l);
        return sb.toString();
    }

    @Test
    public void title() throws Exception {
        Category c = new Category();
        // item() gives every item the id "fr1-7", and the list title is expected to end with this
        // sub-category's name in brackets.
        c.addCategory(new Category("fr1", null, "Paris"));
        Item i = item("xxx2", null, 0, 0);
        i.name = "Storm".toCharArray();
        i.marker = "m";
        assertEquals("*** Storm (Paris)", title(c, i, DisplayMode.list));
        assertEquals("*** Storm", title(c, i, DisplayMode.notification));
        assertEquals("*** Storm", title(c, i, DisplayMode.widget));
        i.name = null;
        assertEquals("*** ", title(c, i, DisplayMode.widget));
    }

    @Test
    public void location() throws Exception {
        String up = " <b><font color='%s'>\u2197</font></b>";
        // With code xxx2 each suffix character gets its own key, joined by " - "; with xxx3 the
        // whole suffix forms one key.
        assertEquals("al2a - al2c", loc(item("xxx2", "ac", 0, 0), DisplayMode.list));
        assertEquals("al3ab", loc(item("xxx3", "ab", 0, 0), DisplayMode.list));
        // Option bits map to keys by position: 8 gives option4_s, 4 gives option3_s and 2 gives
        // option2_s. State 4 expects #CC0000 with option 8 and #FF8800 with option 4.
        assertEquals("al2a" + String.format(up, "#CC0000") + " option4_s", loc(item("xxx2", "a", 4, 8), DisplayMode.list));
        assertEquals(String.format(up, "#FF8800") + " option3_s", loc(item("xxx2", null, 4, 4), DisplayMode.list));
        assertEquals(" <b><font color='#FFCC33'>\u2198</font></b>", loc(item("xxx2", null, 8, 0), DisplayMode.list));
        assertEquals("", loc(item("xxx2", null, 4 | 16, 0), DisplayMode.list));
        // In list mode a change note replaces the option text: state 33 expects title_changed,
        // state 1 position_changed, and level 2 with state 0 des_changed.
        assertEquals("title_changed", loc(item("xxx2", null, 32 | 1, 8), DisplayMode.list));
        assertEquals("position_changed", loc(item("xxx2", null, 1, 8), DisplayMode.list));
        Item changed = item("xxx2", null, 0, 8);
        changed.level = 2;
        assertEquals("des_changed", loc(changed, DisplayMode.list));
        changed.state = 32 | 1;
        assertEquals("option4_s", loc(changed, DisplayMode.share));
        assertEquals("option2_s", loc(item("xxx2", null, 0, 2), DisplayMode.email));
        // Option 2 is expected in email mode but left out of list mode.
        assertEquals("", loc(item("xxx2", null, 0, 2), DisplayMode.list));
        Item news = item("xxx2", "a", 0, 0);
        news.beginTime = 5;
        // News mode joins category, coordinates and date with " - "; the coordinates are still 0,
        // and beginTime 5 reaches formatDate as 5000.
        assertEquals("C - 0.0,0.0 - D5000", loc(news, DisplayMode.news));
    }

    @Test
    public void extras() {
        Item i = item("xxx2", "a", 0, 2);
        i.beginTime = 1000;
        i.endTime = 2000;
        i.dataString = "3|5";
        i.text = "x\\ny";
        // beginTime 1000 and endTime 2000 are expected to be formatted from Date(1000000) and
        // Date(2000000), so item times count seconds.
        String period = "period|" + f.shortDateTimeFormat.format(new Date(1000000)) + "|" + f.shortDateTimeFormat.format(new Date(2000000));
        String head = period + "<br>al2a_data|3|5<br><b>details<br/></b>";
        assertEquals(head + "x\\ny<br>option2_s<br>al2a_2", extras(i, DisplayMode.detail));
        // Notification mode turns the text's literal backslash-n into a full stop and a space, and
        // drops the option lines.
        assertEquals(head + "x. y", extras(i, DisplayMode.notification));
        i.text = "a\n\nb\nc";
        // News mode turns a blank line into a paragraph tag and a single line break into a
        // line-break tag.
        assertEquals(head + "a<p>b<br>c", extras(i, DisplayMode.news));
        i.text = "<b>t";
        assertEquals(period + "<br>al2a_data|3|5<br><b>t", extras(i, DisplayMode.list));
        Item v = item("xxx5", null, 0, 0);
        v.imageUrl = "p";
        v.text = "t";
        assertEquals("t<br>more.information.on|http://www.volcanodiscovery.com/p|http://www.volcanodiscovery.com/p", extras(v, DisplayMode.list));
        Item plain = item("xxx2", null, 0, 4);
        plain.url = "http://u";
        assertEquals("option3_s<br>al2_3", extras(plain, DisplayMode.list));
    }

    @Test
    public void imageLinks() {
        Item air = item("xxx6", null, 0, 0);
        air.imageUrl = "paris";
        // For code xxx6 the imageUrl is a place name that fills in each chart's address.
        List<ImageLink> charts = f.getImageLinks(null, air, DisplayMode.list, l, false);
        Set<String> titles = new HashSet<>();
        for (ImageLink link : charts) {
            assertTrue(link.url, link.url.matches("http://aqicn.org/aqicn/aqimg/paris/waqi_\\w+_800_300_2.png&hasheader"));
            assertTrue(link.expiresAt > System.currentTimeMillis() + 3500000 && link.width == 800 && link.height == 300);
            titles.add(link.title);
        }
        assertEquals(5, titles.size());
        assertFalse(titles.contains(null));
        air.imageUrl = "http://x";
        assertTrue(f.getImageLinks(null, air, DisplayMode.list, l, false).isEmpty());

        Item v = item("xxx5", null, 0, 0);
        v.imageUrl = "a.jpg";
        ImageLink link = f.getImageLinks(null, v, DisplayMode.list, l, false).get(0);
        assertEquals("http://images.volcanodiscovery.com/uploads/tx_volcanoes/a.jpg", link.url);
        // 364 days is 31,449,600,000 ms, which is beyond int range, so 364L keeps the product in
        // long arithmetic.
        assertTrue(link.expiresAt > System.currentTimeMillis() + 364L * 24 * 3600 * 1000);
        v.dataString = "d";
        assertEquals("http://images.volcanodiscovery.com/uploads/pics/a.jpg", f.getImageLinks(null, v, DisplayMode.list, l, false).get(0).url);

        Item flood = item("xxx2", null, 0, 0);
        flood.imageUrl = "http://www.vigicrues.gouv.fr/i.png";
        flood.name = "N".toCharArray();
        link = f.getImageLinks(null, flood, DisplayMode.list, l, false).get(0);
        // These flood images are expected to get a fixed 454 by 280 size, and the item name as
        // title in list mode only.
        assertEquals(454, link.width);
        assertEquals(280, link.height);
        assertEquals("N", link.title);
        assertNull(f.getImageLinks(null, flood, DisplayMode.news, l, false).get(0).title);

        Category c = new Category();
        Item news = item("xxx2", null, 0, 0);
        news.imageUrl = "http://n.png";
        news.dataString = "xxx2";
        news.name = "M".toCharArray();
        Item other = item("xxx2", null, 0, 0);
        other.imageUrl = "http://o.png";
        c.news.add(news);
        c.news.add(other);
        List<ImageLink> links = f.getImageLinks(c, flood, DisplayMode.detail, l, false);
        // Two links are expected. The second is the news item whose dataString equals the code
        // xxx2, and its title stays null although it has a name.
        assertEquals(2, links.size());
        assertEquals("http://n.png", links.get(1).url);
        assertNull(links.get(1).title);
    }

    @Test
    public void notificationMap() {
        Item i = item("xxx2", null, 0, 0);
        i.latitude = 1.5;
        // With the last argument true, an item without text gets a map link centred on its
        // position; false, or any text, gives none.
        assertTrue(f.getImageLinks(null, i, DisplayMode.notification, l, true).get(0).url.contains("center=1.5,0.0"));
        assertTrue(f.getImageLinks(null, i, DisplayMode.notification, l, false).isEmpty());
        i.text = "t";
        assertTrue(f.getImageLinks(null, i, DisplayMode.notification, l, true).isEmpty());
    }

    @Test
    public void links() {
        Category c = new Category();
        Item source = item("xxx2", null, 0, 0);
        source.id = "src";
        source.imageUrl = "v/page";
        c.add(source);
        Item v = item("xxx5", null, 0, 0);
        v.dataString = "src";
        // The dataString names an item id in the category, and that item's imageUrl becomes a path
        // on the site.
        assertEquals("http://www.volcanodiscovery.com/v/page", f.getLink(c, v));
        v.dataString = null;
        v.imageUrl = "http://img";
        v.url = "http://page";
        assertEquals("http://page", f.getLink(c, v));
        assertEquals("http://aqicn.info/json/mapinfo/@paris", f.getLink(c, item("xxx6paris", null, 0, 0)));

        Item i = item("xxx2", "ab", 0, 0);
        // Each KeyLocalizer hides one more key, so the text falls back from the code-and-suffix
        // key to the code-only key, then to the generic option key.
        assertEquals("al2ab_2", f.getDefaultOptionText(i, (short) 2, l).toString());
        assertEquals("al2_2", f.getDefaultOptionText(i, (short) 2, new KeyLocalizer("al2ab_2")).toString());
        assertEquals("option2", f.getDefaultOptionText(i, (short) 2, new KeyLocalizer("al2ab_2", "al2_2")).toString());
    }

    @Test
    public void warningCodes() {
        assertEquals("4", WarningCodes.lookupCode("41"));
        assertEquals("3", WarningCodes.lookupCode("b3a"));
        assertEquals("b", WarningCodes.lookupCode("b"));
        assertEquals("a", WarningCodes.lookupCode("ab"));
        assertEquals("", WarningCodes.lookupCode("bb"));
        assertEquals("4", WarningCodes.lookupCode("z4"));
        // With a null first argument, lookupCodeWith returns the fallback for "z4", where
        // lookupCode gave "4", but not for "dc".
        assertEquals("x", WarningCodes.lookupCodeWith(null, "z4", "x"));
        assertEquals("d", WarningCodes.lookupCodeWith(null, "dc", "x"));
        assertEquals("http://www.metoffice.gov.uk/mobile/warnings", WarningCodes.countryLinks.get("gb"));
        assertEquals("http://meteo.hr", WarningCodes.countryLinks.get("hr"));
    }
}
