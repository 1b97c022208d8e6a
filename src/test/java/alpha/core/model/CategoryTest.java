/*
 * Exercises Category as a container of items, favourites and child categories, each reachable
 * through an id cache that the mutating calls must keep in step. Items and children are matched by
 * id or by normalised title, and updates either replace an entry in place or copy selected
 * Item.Field values onto it. Bounds arrays always run max latitude, min longitude, min latitude,
 * max longitude, and the bounds drive the distance, intersection and smart-id queries. The later
 * tests pin the per-field change flags from computeNewItemsFromId, the option and counter helpers,
 * and distance-ordered insertion.
 */
package alpha.core.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.view.DisplayOptions.DisplayMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryTest {

    /**
     * A null name stays null, so the same helper also builds bare id stubs for lookups and
     * removals.
     */
    private static Item item(String id, String name, double lat, double lng) {
        final Item item = new Item();
        item.id = id;
        item.name = name == null ? null : name.toCharArray();
        item.latitude = lat;
        item.longitude = lng;
        return item;
    }

    /**
     * Arguments follow the setBound array order (north, west, south, east), so tests can read a
     * box as one line.
     */
    private static Category bounded(String id, double maxLat, double minLng, double minLat, double maxLng) {
        final Category category = new Category(id);
        category.setBound(new double[]{maxLat, minLng, minLat, maxLng});
        return category;
    }

    /**
     * Reads the four fields back in the same order as bounded, within 1e-9 to absorb
     * floating-point error.
     */
    private static void assertBounds(Category c, double... bounds) {
        assertArrayEquals(bounds, new double[]{c.maxLat, c.minLng, c.minLat, c.maxLng}, 1e-9);
    }

    @Test
    public void addByIdReplacesOrCopiesFieldsUnlessOldTextStartsWithNew() {
        final Category c = new Category("P");
        c.add(item("A", "One", 1, 1));
        c.add(item("B", "Bee", 1, 1));
        final Item old = item("A", "Two", 1, 1);
        old.text = "Hello world";
        // Adding a third item with an existing id replaces the entry at its old position and does
        // not append, so the order stays A, B.
        c.add(old);
        assertEquals(asList("A", "B"), asList(c.items.get(0).id, c.items.get(1).id));
        assertSame(old, c.getItem("A"));

        final Item update = item("A", "Tw", 5, 1);
        update.text = "Hello";
        update.options = 4;
        // With a field list the existing object is kept and only the named fields are copied from
        // the update.
        c.add(asList(update), Item.Field.text, Item.Field.name, Item.Field.options, Item.Field.latitude);
        assertSame(old, c.getItem("A"));
        // Text and name stay unchanged because the old values start with the new ones ("Hello
        // world" with "Hello", "Two" with "Tw"). Options and latitude are copied as given.
        assertEquals("Hello world", old.text);
        assertEquals("Two", new String(old.name));
        assertEquals(4, old.options);
        assertEquals(5, old.latitude, 0);
        update.text = "Hi";
        update.name = "Uno".toCharArray();
        // "Hello world" does not start with "Hi", so this time both text and name are overwritten.
        c.add(update, Item.Field.text, Item.Field.name);
        assertEquals("Hi", old.text);
        assertEquals("Uno", new String(old.name));
        update.text = null;
        // A null text in the update never clears the stored text.
        c.add(update, Item.Field.text);
        assertEquals("Hi", old.text);
        assertEquals(2, c.items.size());
    }

    @Test
    public void addByTitleSetAndRemove() {
        final Category c = new Category("P");
        final Item first = item("A", "Été", 1, 1);
        first.text = "Hello";
        c.addByTitle(first);
        c.addByTitle(item("B", "Other", 1, 1));
        final Item same = item("X", "  ete ", 2, 2);
        same.text = "Hel";
        // "  ete " matches "Été" because title matching ignores accents, case and surrounding
        // spaces.
        c.addByTitle(same, Item.Field.text, Item.Field.latitude);
        assertEquals("Hello", first.text);
        assertEquals(2, first.latitude, 0);
        same.text = null;
        c.addByTitle(same, Item.Field.text);
        assertEquals("Hello", first.text);
        // Without fields, a title match swaps the new object into the old slot and gives it the
        // old id, so "A" now resolves to it.
        c.addByTitle(asList(same));
        assertEquals("A", same.id);
        assertSame(same, c.items.get(0));
        assertSame(same, c.getItem("A"));
        assertEquals(2, c.items.size());

        final Item z = item("Z", "Zed", 1, 1);
        // set replaces position 0 and evicts the old id from the cache, while the new item can be
        // found by title in any case.
        c.set(0, z);
        assertNull(c.getItem("A"));
        assertSame(z, c.getItemByTitle("ZED"));
        c.remove(item("Z", null, 0, 0));
        assertNull(c.getItem("Z"));
        assertEquals(1, c.items.size());

        final List<Item> list = new ArrayList<>(asList(item("Q", "q", 1, 1)));
        // setItems does not index the new list: getItem misses until buildCache runs.
        c.setItems(list);
        assertNull(c.getItem("Q"));
        c.buildCache(DisplayMode.list);
        assertSame(list.get(0), c.getItem("Q"));
    }

    @Test
    public void favoritesAndChildCategoriesKeepTheirCaches() {
        final Category c = new Category("P");
        final Item fav = item("ABC1", "f", 1, 1);
        c.addFavorite(fav);
        assertSame(fav, c.getFavorite("ABC1"));
        c.removeFavorite(item("ABC1", null, 0, 0));
        assertNull(c.getFavorite("ABC1"));
        assertTrue(c.favorites.isEmpty());

        final Category k1 = new Category("ABC");
        final Category k2 = new Category("ABC");
        final Category k3 = new Category("DEF");
        // k1 and k2 share an id. The cache keeps the last one added, and removeCategory by id
        // drops both from the list while returning k1.
        c.addCategory(k1);
        c.addCategory(k3);
        c.addCategory(k2);
        assertSame(k2, c.getCategory("ABC"));
        // An item is routed to the child whose id prefixes its own, so "DEF7" finds k3.
        assertSame(k3, c.getCategory(item("DEF7", null, 0, 0)));
        assertSame(k1, c.removeCategory("ABC"));
        assertEquals(asList(k3), c.categories);
        assertFalse(c.containCategory("ABC"));
        c.removeCategory(new Category("DEF"));
        assertTrue(c.categories.isEmpty());
        assertFalse(c.containCategory("DEF"));
    }

    @Test
    public void boundsGrowFromItemsAndCategoriesAndAreRebuilt() {
        final Category c = new Category("P");
        // Only the first two points shape the bounds. Items 3 and 4 leave them untouched, giving
        // lat 10..12 and lng 15..20.
        c.applyMinMaxItems(asList(item("1", "", 10, 20), item("2", "", 12, 15), item("3", "", 0, 50),
                item("4", "", 95, 50)));
        assertBounds(c, 12, 15, 10, 20);
        // Each side moves out by twice the factor times that axis's span: latitude span 2 gives
        // 0.493827 and longitude span 5 gives 1.234567.
        c.extendMinMax(0.1234567);
        assertBounds(c, 12.493827, 13.765433, 9.506173, 21.234567);
        final Category p = new Category("Q");
        // An unbounded child such as Z adds nothing, so the union comes only from c and Y.
        p.applyMinMax(asList(c, new Category("Z"), bounded("Y", 50, 30, 40, 40)));
        assertBounds(p, 50, 13.765433, 9.506173, 40);

        final Category abc = bounded("ABC", 80, 80, 70, 90);
        final Category def = new Category("DEF");
        final Category parent = new Category(asList(abc, def),
                asList(item("ABC1", "", 10, 20), item("ABC2", "", 12, 22), item("DEF1", "", 30, 40)));
        // The preset parent and abc bounds are discarded. reApplyMinMax rebuilds each child from
        // the items its id prefixes, then the parent from the children.
        parent.setBound(new double[]{1, 1, 1, 1});
        parent.reApplyMinMax();
        assertBounds(abc, 12, 20, 10, 22);
        assertBounds(def, 30, 40, 30, 40);
        assertBounds(parent, 30, 20, 10, 40);
    }

    @Test
    public void distanceIsZeroInsideMinusOneUnsetElseFromCenter() {
        final Category c = new Category("P");
        // -1 marks a category with no bounds yet. Any point inside the box, edges included, gives
        // 0.
        assertEquals(-1, c.getDistance(10, 10), 0);
        c.setBound(new double[]{50, 10, 40, 20});
        assertEquals(0, c.getDistance(45, 15), 0);
        assertEquals(0, c.getDistance(50, 20), 0);
        // From the box centre (45, 15) the point is 10 degrees of longitude away, which gives
        // about 785.8.
        assertEquals(785.8, c.getDistance(45, 25), 0.5);
    }

    @Test
    public void intersectMatchesAreasAndPoints() {
        final Category a = bounded("A", 45, 10, 40, 20);
        final Category b = bounded("B", 60, 10, 40, 20);
        final Category c = new Category("P");
        c.addCategory(a);
        c.addCategory(b);
        // With the flag true a child must lie wholly inside the query box. With false, any overlap
        // counts, so b (reaching lat 60) is kept.
        assertEquals(asList(a), c.intersect(50.0, 0.0, 30.0, 30.0, true));
        assertEquals(asList(a, b), c.intersect(50.0, 0.0, 30.0, 30.0, false));
        assertEquals(asList(a, b), c.intersect(45.0, 15.0, false));
        // The integer overload takes coordinates scaled by a million, so this behaves like the
        // point (55, 15), which only b contains.
        assertEquals(asList(b), c.intersect(55000000, 15000000, false));
        assertEquals(Collections.emptyList(), c.intersect(70.0, 15.0, false));

        final Category own = bounded("O", 45, 10, 40, 20);
        // A category with no children tests its own box and returns itself or nothing.
        assertEquals(asList(own), own.intersect(42.0, 15.0, false));
        assertEquals(asList(own), own.intersect(45.0, 10.0, 40.0, 20.0, true));
        assertEquals(asList(own), own.intersect(44.0, 0.0, 30.0, 30.0, false));
        assertEquals(Collections.emptyList(), own.intersect(44.0, 0.0, 30.0, 30.0, true));
        assertEquals(Collections.emptyList(), own.intersect(10.0, 10.0, false));
    }

    @Test
    public void smartIdsNameTheChildrenHoldingThePoint() {
        final Category c = new Category("P");
        c.addCategory(bounded("ABC", 45, 10, 40, 20));
        c.addCategory(bounded("DEF", 60, 10, 40, 20));
        // Until smartRefresh is set, the category answers only with its own id.
        assertArrayEquals(new String[]{"P"}, c.getSmartIds(42, 15));
        c.smartRefresh = true;
        assertArrayEquals(new String[]{"ABC", "DEF"}, c.getSmartIds(42, 15));
        assertArrayEquals(new String[]{"DEF"}, c.getSmartIds(55, 15));
        // A point outside every child yields an empty array, while (0, 0) falls back to the
        // parent's own id.
        assertArrayEquals(new String[0], c.getSmartIds(70, 15));
        assertArrayEquals(new String[]{"P"}, c.getSmartIds(0, 0));
        // X ids append "X" to the parent id, and switch to child ids plus "X" only after
        // setSmartRefreshXByCat(true).
        assertArrayEquals(new String[]{"PX"}, c.getSmartXIds(55, 15));
        c.setSmartRefreshXByCat(true);
        assertArrayEquals(new String[]{"DEFX"}, c.getSmartXIds(55, 15));
    }

    private static final String TEXT = "x".repeat(60);

    /**
     * A fully populated baseline, so each input below differs from its old twin in exactly one
     * field.
     */
    private static Item known(String id) {
        final Item item = item(id, "N" + id, 1, 2);
        item.options = 3;
        item.text = TEXT;
        item.suffixChars = "ab".toCharArray();
        return item;
    }

    @Test
    public void computeNewItemsFromIdFlagsEachChange() {
        final List<Item> old = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            old.add(known("" + i));
        }
        // Item 10 differs from its input only in quote style, which the comparison treats as no
        // change.
        old.get(10).text = "say \"hi\"";
        final Category c = new Category(old);
        final List<Item> in = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            in.add(known("" + i));
        }
        in.get(0).latitude = 5;
        in.get(1).text = "y".repeat(60);
        in.get(2).options = 4;
        in.get(3).options = 2;
        in.get(4).options = 1;
        in.get(5).suffixChars = "abc".toCharArray();
        in.get(6).suffixChars = "a".toCharArray();
        in.get(7).name = "Other".toCharArray();
        in.get(8).text = "y".repeat(50) + TEXT.substring(50);
        // Id "zz" is unknown, yet the item pairs with old item 9 and takes back id "9". Its preset
        // state is replaced by the flag for its text change.
        in.get(9).id = "zz";
        in.get(9).text = "z".repeat(60);
        in.get(9).state = 0x3f;
        in.get(10).text = "say 'hi'";
        in.get(11).options = 2;
        in.get(12).options = 1;
        final List<Item> newItems = new ArrayList<>();
        final List<Item> replaced = c.computeNewItemsFromId(in, newItems);
        // Expected state per input: 0 means unchanged, and items 11 and 12 have no old twin.
        final long[] states = {1, 2, 4, 8, 0, 0x10, 0, 0x20, 0, 2, 0, 4, 0};
        for (int i = 0; i < states.length; i++) {
            assertEquals("item " + i, states[i], in.get(i).state);
        }
        assertEquals("9", in.get(9).id);
        // Every input with a nonzero state adds its old twin to the returned list and itself to
        // newItems, in input order.
        final int[] changed = {0, 1, 2, 3, 5, 7, 9};
        for (int i = 0; i < changed.length; i++) {
            assertSame(old.get(changed[i]), replaced.get(i));
            assertSame(in.get(changed[i]), newItems.get(i));
        }
        assertEquals(changed.length, replaced.size());
        // Unmatched inputs are appended to newItems after the changed ones, even item 12 with
        // state 0.
        assertEquals(asList(in.get(11), in.get(12)), newItems.subList(changed.length, newItems.size()));
    }

    @Test
    public void optionsCountNewAndFavsSearch() {
        final Category c = new Category("P");
        c.setOptions((short) 3);
        assertEquals(3, c.getOptions());
        // The varargs form combines the flags 1, 2 and 4 into 7.
        c.setOptions((short) 1, (short) 2, (short) 4);
        assertEquals(7, c.getOptions());
        c.setOptions((short) 0);
        // Zero options also clears optionChars.
        assertNull(c.optionChars);
        assertEquals(0, c.getOptions());

        // count is a decimal string: null increments to "1" and "41" to "42".
        c.incNumber();
        assertEquals("1", c.count);
        c.count = "41";
        c.incNumber();
        assertEquals("42", c.count);

        c.createdAt = System.currentTimeMillis();
        // With newPeriod at its default, nothing counts as new. With a 60000 ms period, an item
        // created 120000 ms ago is no longer new.
        assertFalse(c.isNew());
        c.newPeriod = 60000;
        assertTrue(c.isNew());
        c.createdAt -= 120000;
        assertFalse(c.isNew());

        c.add(item("A", "a", 1, 1));
        final Item mine = item("A", "m", 1, 1);
        mine.distance = "5";
        final Item other = item("B", "b", 1, 1);
        c.addFavorite(item("A", "a", 1, 1));
        c.addFavorite(other);
        c.addFavorite(mine);
        // Only B, which is absent from items, and the A favourite carrying a distance are
        // returned.
        assertEquals(asList(other, mine), c.getFavsSearch());
    }

    @Test
    public void addSortedSkipsItemsNearAnExistingOne() {
        final Item a = item("A", "a", 10, 10.1);
        final Item b = item("B", "b", 10, 10.5);
        final Category c = new Category(new ArrayList<>(asList(a, b)));
        final Item near = item("N", "n", 10, 10.101);
        final Item closest = item("C", "c", 10, 10.05);
        // near sits 0.001 degree from a, inside the threshold, so it is skipped. closest is
        // inserted by distance from (10, 10), and true reports that something was added.
        assertTrue(c.addSorted(10, 10, asList(near, closest), 1));
        assertEquals(asList(closest, a, b), c.items);
        assertSame(closest, c.getItem("C"));
        // false when every candidate was skipped.
        assertFalse(c.addSorted(10, 10, asList(near), 1));
        final Item middle = item("M", "m", 10, 10.3);
        final Item far = item("F", "f", 10, 10.8);
        // New items land between existing ones by distance, giving 10.05, 10.1, 10.3, 10.5, 10.8.
        c.addSorted(10, 10, asList(middle, far), 1);
        assertEquals(asList(closest, a, middle, b, far), c.items);
    }
}
