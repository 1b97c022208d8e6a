/*
 * Keeps a collection of items and child categories, each list paired with a hash map keyed by id
 * so lookups by id skip a scan. The add and remove methods update a list and its map together,
 * while setItems and setCategories only swap the list, so buildItemsCache or buildCategoriesCache
 * must run before any lookup by id. A latitude and longitude box (minLat, maxLat, minLng, maxLng)
 * is grown from items or child boxes, and applyMinMax treats all four at zero as an empty box. The
 * box feeds getDistance, the smart id lookups and intersect. computeNewItemsFromId compares
 * incoming items with known ones and writes a bit per kind of change into each item's state.
 */
package alpha.core.model;

import common.app.util.FormatUtils;
import common.view.DisplayOptions;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Category implements Serializable {
    private static final Logger logger = Logger.getLogger(Category.class.getName());
    /**
     * Maps child category id to category. addCategory, the removeCategory methods and
     * buildCategoriesCache keep it in step with categories, and a later entry with the same id
     * replaces an earlier one.
     */
    private Map<String, Category> categoryCache = new HashMap();
    /**
     * Maps item id to the item held in items. add, remove, set, getItem and computeNewItemsFromId
     * read it, so it must match items before those calls.
     */
    private Map<String, Item> itemCache = new HashMap();
    /**
     * Maps favorite id to item; addFavorite, removeFavorite and buildFavoritesCache keep it in
     * step with favorites.
     */
    private Map<String, Item> favoriteCache = new HashMap();
    /**
     * Maps news id to item; only buildNewsCache fills it.
     */
    private Map<String, Item> newsCache = new HashMap();
    public List<Category> categories;
    public List<Item> items;
    public boolean refreshVisible;
    public boolean refreshXVisible;
    public boolean smartRefreshByPos;
    public boolean reviewable;
    public boolean logo;
    /**
     * Milliseconds; isNew compares the time elapsed since createdAt against it.
     */
    public long newPeriod;
    public long storePeriod;
    public int sortMode;
    public boolean label;
    public boolean sortByDate;
    public boolean sortByDateR;
    public boolean smartRefresh;
    public long rssRefreshPeriod;
    public boolean bgX;
    public boolean miN;
    public boolean maN;
    public boolean smartRefreshXByCat;
    public long updatedAt;
    public boolean favsVisible;
    public boolean timeZone;
    public boolean onlyWifi;
    public boolean movable;
    public boolean deletable;
    public boolean creatable;
    public long createdAt;
    public long lastUpdate;
    public String id;
    /**
     * Holds the name as characters. The constructors leave it null when given a null name.
     */
    public char[] nameChars;
    public String imageUrl;
    public String email;
    public String latText;
    public String lngText;
    public String phone;
    public String url;
    public String mod;
    public String info;
    public String details;
    public String summary;
    public String region;
    public String group;
    public char[] descChars;
    public char[] titleChars;
    public char[] extraChars;
    public char[] urlChars;
    /**
     * Holds at most one digit character. getOptions reads it back as a number and setOptions
     * writes it.
     */
    public char[] optionChars;
    /**
     * The four bounds form the box. When all four are 0.0, applyMinMax seeds them from the first
     * valid input instead of widening them.
     */
    public double maxLat = 0.0;
    public double minLat = 0.0;
    public double minLng = 0.0;
    public double maxLng = 0.0;
    /**
     * Starts as an empty list. items, categories and favorites stay null until their first add or
     * setter call.
     */
    public List<Item> news = new ArrayList();
    public List<Item> favorites;
    public List<Item> extraItems;
    /**
     * Decimal text. incNumber parses it, adds one and stores it back.
     */
    public String count;
    public String[] tags;
    public String[] aliases;
    /**
     * Created on the first setMeta call, so getMeta returns null for every key before then.
     */
    public Map<String, Object> meta;

    /**
     * Each constant carries three Access values. Only miL, maL, miN and maN have OFF, in second
     * position; all others have READ there.
     */
    public enum Setting {
        i(Access.READ, Access.READ, Access.READ),
        o(Access.READ, Access.READ, Access.READ),
        r(Access.READ, Access.READ, Access.READ),
        fc(Access.READ, Access.READ, Access.READ),
        t(Access.READ, Access.READ, Access.READ),
        alias(Access.READ, Access.READ, Access.READ),
        hub_admin(Access.READ, Access.READ, Access.READ),
        hubs(Access.READ, Access.READ, Access.READ),
        hubs2(Access.READ, Access.READ, Access.READ),
        c(Access.READ, Access.READ, Access.READ),
        data(Access.READ, Access.READ, Access.READ),
        rss(Access.READ, Access.READ, Access.READ),
        rsss(Access.READ, Access.READ, Access.READ),
        reviewable(Access.READ, Access.READ, Access.RW),
        sortByDate(Access.READ, Access.READ, Access.RW),
        sortByDateR(Access.READ, Access.READ, Access.RW),
        idAuto(Access.READ, Access.READ, Access.RW),
        rssRefreshPeriod(Access.READ, Access.READ, Access.RW),
        refreshPeriod(Access.READ, Access.READ, Access.RW),
        refreshXPeriod(Access.READ, Access.READ, Access.RW),
        newPeriod(Access.READ, Access.READ, Access.RW),
        storePeriod(Access.READ, Access.READ, Access.RW),
        tz(Access.READ, Access.READ, Access.RW),
        metas(Access.READ, Access.READ, Access.RW),
        layers(Access.READ, Access.READ, Access.RW),
        bg(Access.READ, Access.READ, Access.RW),
        bgX(Access.READ, Access.READ, Access.RW),
        smartRefresh(Access.READ, Access.READ, Access.RW),
        smartRefreshX(Access.READ, Access.READ, Access.RW),
        smartRefreshByPos(Access.READ, Access.READ, Access.RW),
        smartRefreshXByPos(Access.READ, Access.READ, Access.RW),
        smartRefreshByCat(Access.READ, Access.READ, Access.RW),
        smartRefreshXByCat(Access.READ, Access.READ, Access.RW),
        listVisible(Access.READ, Access.READ, Access.RW),
        onlyWifi(Access.READ, Access.READ, Access.RW),
        movable(Access.READ, Access.READ, Access.RW),
        deletable(Access.READ, Access.READ, Access.RW),
        creatable(Access.READ, Access.READ, Access.RW),
        miL(Access.READ, Access.OFF, Access.RW),
        maL(Access.READ, Access.OFF, Access.RW),
        miN(Access.READ, Access.OFF, Access.RW),
        maN(Access.READ, Access.OFF, Access.RW),
        label(Access.READ, Access.READ, Access.READ),
        logo(Access.READ, Access.READ, Access.READ),
        url(Access.READ, Access.READ, Access.READ),
        phone(Access.READ, Access.READ, Access.READ),
        email(Access.READ, Access.READ, Access.READ),
        mod(Access.READ, Access.READ, Access.READ),
        a(Access.READ, Access.READ, Access.READ),
        favs(Access.READ, Access.READ, Access.READ),
        x(Access.READ, Access.READ, Access.READ),
        x2(Access.READ, Access.READ, Access.READ),
        x3(Access.READ, Access.READ, Access.READ),
        refreshVisible(Access.READ, Access.READ, Access.READ),
        refreshXVisible(Access.READ, Access.READ, Access.READ),
        items(Access.READ, Access.READ, Access.READ),
        news(Access.READ, Access.READ, Access.READ),
        categories(Access.READ, Access.READ, Access.READ);

        Setting(Access first, Access second, Access third) {
            first.level();
            second.level();
            third.level();
        }
    }

    /**
     * Leaves items, categories and favorites null, so the add methods create each list on first
     * use.
     */
    public Category() {
    }

    /**
     * Fills the other eight arguments with null, so only id is set.
     */
    public Category(String id) {
        this(id, null, null, null, null, null, null, null, null);
    }

    // Collects items whose title equals the given one, optionally normalizing both sides first.
    private List<Item> findByTitle(char[] title, boolean firstOnly, boolean normalize) {
        // A null title gives an empty list without touching items. Otherwise items must be
        // non-null.
        List<Item> result = new ArrayList();
        if (title != null) {
            if (normalize) {
                // The title is normalized once, before the loop, and each item's name is
                // normalized inside it.
                title = FormatUtils.normalizeChars(title);
            }
            // Iterating over an array copy means changes to items during the scan do not affect
            // it. With firstOnly set, the result holds at most one item, the earliest in list
            // order.
            int size = this.items.size();
            for (Item item : this.items.toArray(new Item[size])) {
                char[] itemTitle = item.name;
                // Items whose name is null never match.
                if (itemTitle != null && normalize) {
                    itemTitle = FormatUtils.normalizeChars(itemTitle);
                }
                if (itemTitle != null && Arrays.equals(itemTitle, title)) {
                    result.add(item);
                    if (firstOnly) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * description lands in the eighth slot, so group, coordinates, summary and region stay null.
     */
    public Category(String id, String name, String description) {
        this(id, name, null, null, null, null, null, description, null);
    }

    /**
     * Inserts at the given position and shifts later items, so index must lie between 0 and the
     * list size. No check is made for an existing id. A second item with the same id stays in the
     * list, and the map then points to the newer one.
     */
    public void add(int index, Item item) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        this.items.add(index, item);
        this.itemCache.put(item.id, item);
    }

    /**
     * Merges each item in list order; see add(Item, Item.Field...) for how a match is handled.
     */
    public void add(List<Item> list, Item.Field... fields) {
        for (Item item : list) {
            add(item, fields);
        }
    }

    /**
     * Matches by normalized name instead of by id. An item whose name is null finds no match and
     * is appended.
     */
    public void addByTitle(Item item, Item.Field... fields) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        // This uses the char[] overload with normalize true, so name values that differ only in what
        // normalizeChars changes count as the same.
        Item itemByTitle = getItemByTitle(item.name);
        // No item has this name, so the incoming one is appended and registered under its own id.
        if (itemByTitle == null) {
            this.items.add(item);
            this.itemCache.put(item.id, item);
        } else if (fields == null || fields.length == 0) {
            item.id = itemByTitle.id;
            this.items.set(this.items.indexOf(itemByTitle), item);
            this.itemCache.put(item.id, item);
        } else {
            // Copies the given fields unless the existing text already starts with the new value
            for (Item.Field field : fields) {
                Object value = FormatUtils.getFieldValue(item, field.name());
                Object current = FormatUtils.getFieldValue(itemByTitle, field.name());
                // As in add, a null value never replaces a String. Unlike add, any other current
                // value is overwritten even when value is null.
                if (current instanceof String) {
                    // For example, current "Main Street 5" and value "Main" leave the text as it
                    // is, while value "Park" replaces it.
                    if (value != null && !current.toString().startsWith((String) value)) {
                        FormatUtils.setFieldValue(itemByTitle, field.name(), value);
                    }
                } else {
                    FormatUtils.setFieldValue(itemByTitle, field.name(), value);
                }
            }
        }
    }

    /**
     * Matches by id through itemCache, so the map must be current. An unknown id is appended. A
     * known id without fields is swapped in at the same position. A known id with fields merges
     * those fields into the existing item, which stays in the list.
     */
    public void add(Item item, Item.Field... fields) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        Item existing = this.itemCache.get(item.id);
        if (existing == null) {
            this.items.add(item);
            this.itemCache.put(item.id, item);
        } else if (fields == null || fields.length == 0) {
            // indexOf keeps the replacement at the position of the item it replaces, so list order
            // is preserved.
            this.items.set(this.items.indexOf(existing), item);
            this.itemCache.put(item.id, item);
        } else {
            // Copies the given fields unless the existing text already starts with the new value
            for (Item.Field field : fields) {
                Object value = FormatUtils.getFieldValue(item, field.name());
                Object current = FormatUtils.getFieldValue(existing, field.name());
                // Text can be stored as String or char[]. The value is cast to the same type as
                // the current one, so both sides must agree on type.
                boolean isString = current instanceof String;
                if ((isString || current instanceof char[]) && value != null) {
                    if (isString && !current.toString().startsWith((String) value)) {
                        FormatUtils.setFieldValue(existing, field.name(), value);
                    } else if (current instanceof char[]
                            && !new String((char[]) current).startsWith(new String((char[]) value))) {
                        FormatUtils.setFieldValue(existing, field.name(), value);
                    }
                } else if (!isString && !(current instanceof char[])) {
                    FormatUtils.setFieldValue(existing, field.name(), value);
                }
            }
        }
    }

    /**
     * Merges each item in list order; see addByTitle(Item, Item.Field...).
     */
    public void addByTitle(List<Item> list, Item.Field... fields) {
        for (Item item : list) {
            addByTitle(item, fields);
        }
    }

    /**
     * Appends without checking for a duplicate id. If the id repeats, the map points to the newest
     * category while the list holds both.
     */
    public void addCategory(Category category) {
        if (this.categories == null) {
            this.categories = new ArrayList();
        }
        this.categories.add(category);
        this.categoryCache.put(category.id, category);
    }

    /**
     * Appends without checking for duplicates, in the same way as addCategory.
     */
    public void addFavorite(Item item) {
        if (this.favorites == null) {
            this.favorites = new ArrayList();
        }
        this.favorites.add(item);
        this.favoriteCache.put(item.id, item);
    }

    // Inserts items ordered by distance to the given point, skipping those that lie near an existing item.
    public boolean addSorted(double lat, double lng, List<Item> list, double tolerance) {
        // The scan assumes items is already ordered by ascending distance from (lat, lng), since
        // it stops at the first item farther than distance + tolerance. An item is skipped when an
        // existing item whose distance lies within tolerance of its own is also within tolerance
        // of its position (latitude, longitude). For example, with tolerance 0.5 and distance 10, only existing
        // items at distances above 9.5 and up to 10.5 are tested. Only items present at the call
        // are compared, so members of list are not checked against each other. items must be
        // non-null.
        Item[] itemArr = this.items.toArray(new Item[this.items.size()]);
        int length = itemArr.length;
        int added = 0;
        for (Item item : list) {
            int index = 0;
            // Distance from the reference point. It decides both whether the nearness test runs
            // and where the item is inserted.
            double distance = item.getDistance(lat, lng);
            boolean unique = true;
            for (int i = 0; i < length; i++) {
                Item other = itemArr[i];
                double otherDistance = other.getDistance(lat, lng);
                if (otherDistance > distance + tolerance) {
                    break;
                } else if (otherDistance > distance - tolerance) {
                    // Measures how far the existing item lies from the new item's own position,
                    // not from the reference point.
                    if (other.getDistance(item.latitude, item.longitude) < tolerance) {
                        unique = false;
                        break;
                    }
                }
            }
            if (unique) {
                // The insert index is found in the current list, which grows with each insert.
                while (index < this.items.size() && distance > this.items.get(index).getDistance(lat, lng)) {
                    index++;
                }
                // The insert index stops before the first item that is not closer than the new
                // one. For example, existing distances 1, 4 and 9 with a new distance of 5 give
                // index 2. An item at equal distance ends up before the existing ones. add also
                // registers it in itemCache.
                add(index, item);
                added++;
            }
        }
        // True when at least one item was inserted.
        return added != 0;
    }

    /**
     * A null item is ignored.
     */
    public void applyMinMax(Item item) {
        if (item == null) {
            return;
        }
        double lat = item.latitude;
        double lng = item.longitude;
        // A coordinate of exactly zero on either axis, or one outside plus or minus 90 and 180,
        // leaves the box as it is.
        if (lat != 0.0d && lng != 0.0d && lat <= 90.0d && lat >= -90.0d && lng <= 180.0d && lng >= -180.0d) {
            // An empty box is seeded from the point. For example, (10, 20) gives both latitude
            // bounds 10 and both longitude bounds 20. A later (5, 30) widens it to minLat 5 and
            // maxLng 30.
            if (this.maxLat == 0.0d && this.minLng == 0.0d && this.minLat == 0.0d && this.maxLng == 0.0d) {
                this.minLat = lat;
                this.maxLat = lat;
                this.maxLng = lng;
                this.minLng = lng;
            } else {
                this.maxLat = Math.max(lat, this.maxLat);
                this.minLat = Math.min(lat, this.minLat);
                this.minLng = Math.min(lng, this.minLng);
                this.maxLng = Math.max(lng, this.maxLng);
            }
        }
    }

    /**
     * Grows the box from each item in turn; null entries are skipped by applyMinMax.
     */
    public void applyMinMaxItems(List<Item> list) {
        for (Item item : list) {
            applyMinMax(item);
        }
    }

    /**
     * Only the fav, list and news modes rebuild a map, one each. Any other mode returns without a
     * change.
     */
    public void buildCache(DisplayOptions.DisplayMode displayMode) {
        switch (displayMode) {
            case fav:
                buildFavoritesCache();
                return;
            case list:
                buildItemsCache();
                return;
            case news:
                buildNewsCache();
                return;
            default:
                return;
        }
    }

    /**
     * A null list leaves the old map untouched. Otherwise the map is cleared and filled, and a
     * later category with the same id wins.
     */
    public void buildCategoriesCache() {
        if (this.categories != null) {
            this.categoryCache.clear();
            for (Category category : this.categories) {
                this.categoryCache.put(category.id, category);
            }
        }
    }

    /**
     * A null list leaves the old map untouched. Otherwise the map is rebuilt in list order.
     */
    public void buildFavoritesCache() {
        if (this.favorites != null) {
            this.favoriteCache.clear();
            for (Item item : this.favorites) {
                this.favoriteCache.put(item.id, item);
            }
        }
    }

    /**
     * A null list leaves the old map untouched. The copy to an array means the loop reads a fixed
     * snapshot of items.
     */
    public void buildItemsCache() {
        if (this.items != null) {
            this.itemCache.clear();
            int size = this.items.size();
            for (Item item : this.items.toArray(new Item[size])) {
                this.itemCache.put(item.id, item);
            }
        }
    }

    /**
     * A null list leaves the old map untouched. Otherwise newsCache is rebuilt from a snapshot of
     * news.
     */
    public void buildNewsCache() {
        if (this.news != null) {
            this.newsCache.clear();
            int size = this.news.size();
            for (Item item : this.news.toArray(new Item[size])) {
                this.newsCache.put(item.id, item);
            }
        }
    }

    /**
     * items must be non-null. The list and the map are emptied together so they stay consistent.
     */
    public void clearItems() {
        this.items.clear();
        this.itemCache.clear();
    }

    /**
     * Passes a null builder.
     */
    public List<Item> computeNewItemsFromId(List<Item> list, List<Item> newItems) {
        return computeNewItemsFromId(list, newItems, null);
    }

    /**
     * Checks only the map, so a category added by setCategories without a rebuild is not found.
     */
    public boolean containCategory(String id) {
        return getCategory(id) != null;
    }

    /**
     * Runs only when none of the four bounds is zero. Each side moves out by span times ratio
     * times 2. For example, longitudes 10 to 20 with ratio 0.1 give a margin of 2, so the range
     * becomes 8 to 22 before normalizeCoordinate is applied.
     */
    public void extendMinMax(double ratio) {
        if (this.maxLat != 0.0d && this.minLng != 0.0d && this.minLat != 0.0d && this.maxLng != 0.0d) {
            double lngMargin = Math.abs(this.maxLng - this.minLng) * ratio * 2.0d;
            double latMargin = Math.abs(this.minLat - this.maxLat) * ratio * 2.0d;
            this.maxLng = FormatUtils.normalizeCoordinate(this.maxLng + lngMargin);
            this.minLng = FormatUtils.normalizeCoordinate(this.minLng - lngMargin);
            this.minLat = FormatUtils.normalizeCoordinate(this.minLat - latMargin);
            this.maxLat = FormatUtils.normalizeCoordinate(this.maxLat + latMargin);
        }
    }

    public List<Category> getCategories() {
        return this.categories;
    }

    /**
     * Reads only the map; the categories list is never scanned.
     */
    public Category getCategory(String id) {
        return this.categoryCache == null ? null : this.categoryCache.get(id);
    }

    // Item ids start with the three-character id of their category.
    public Category getCategory(Item item) {
        Category category = null;
        if (!(item == null || item.id == null)) {
            // An id shorter than three characters makes substring throw
            // StringIndexOutOfBoundsException.
            category = getCategory(item.id.substring(0, 3));
        }
        return category;
    }

    /**
     * Returns 0 inside the box, -1 when the box has no centre, and otherwise the distance from the
     * point to the box centre.
     */
    public double getDistance(double lat, double lng) {
        double[] center = getCenter();
        // Bounds are inclusive. With an empty box, only the point (0, 0) counts as inside.
        boolean inside = lat >= this.minLat && lat <= this.maxLat && lng >= this.minLng && lng <= this.maxLng;
        return inside ? 0.0d
                : (center[0] == 0.0d && center[1] == 0.0d) ? -1.0d : Item.getDistance(lat, lng, center[0], center[1]);
    }

    public Item getFavorite(String id) {
        return this.favoriteCache != null ? this.favoriteCache.get(id) : null;
    }

    /**
     * Returns favorites that are searches of the user's own, plus those whose id is not among the
     * current items. The item check uses itemCache, so the map must be current.
     */
    public List<Item> getFavsSearch() {
        List<Item> result = new ArrayList();
        if (this.favorites != null) {
            for (Item item : this.favorites) {
                if (item.isMySearch() || !this.itemCache.containsKey(item.id)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Tries the map first. On a miss, getItemIndex scans the list only when itemCache is null, so
     * a non-null map that lacks the id gives null.
     */
    public Item getItem(String id) {
        Item item = this.itemCache != null ? this.itemCache.get(id) : null;
        if (item == null) {
            int itemIndex = getItemIndex(id);
            if (itemIndex != -1) {
                item = this.items.get(itemIndex);
            }
        }
        return item;
    }

    /**
     * A null title gives null. A non-null title is matched after normalization.
     */
    public Item getItemByTitle(String title) {
        return getItemByTitle(title == null ? null : title.toCharArray(), true);
    }

    public Item getItemByTitle(String title, boolean normalize) {
        return getItemByTitle(title == null ? null : title.toCharArray(), normalize);
    }

    /**
     * A map hit returns the list position, or -1 if that item is no longer in items. A map miss
     * returns -1 without scanning. The loop below runs only when the map is null, and it then
     * needs items and every item id to be non-null.
     */
    public int getItemIndex(String id) {
        if (id != null) {
            if (this.itemCache != null) {
                Item item = this.itemCache.get(id);
                if (item != null) {
                    return this.items.indexOf(item);
                }
            } else {
                List<Item> items = getItems();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id.equals(id)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public List<Item> getItems() {
        return this.items;
    }

    /**
     * Selects by id prefix. For example, category id ABC picks ABC1 and ABC22. items and category
     * must be non-null.
     */
    public List<Item> getItems(Category category) {
        List<Item> result = new ArrayList();
        int size = this.items.size();
        for (Item item : this.items.toArray(new Item[size])) {
            if (item.id.startsWith(category.id)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns every match after normalization, in list order. A null title gives an empty list.
     */
    public List<Item> getItemsByTitle(String title) {
        return findByTitle(title == null ? null : title.toCharArray(), false, true);
    }

    public Object getMeta(String key) {
        return this.meta == null ? null : this.meta.get(key);
    }

    // Options are stored as a single digit character.
    public short getOptions() {
        // 48 is the character code of '0', so '3' gives 3. A null array gives 0.
        return this.optionChars != null ? (short) (this.optionChars[0] - 48) : 0;
    }

    /**
     * Collects child categories whose box holds the point, with bounds inclusive. That list is
     * used only when the point is not (0, 0), categories exist and smartRefresh is set, and it can
     * be empty. Otherwise the result is this category's own id alone.
     */
    public String[] getSmartIds(double lat, double lng) {
        List<String> ids = new ArrayList();
        List<Category> categories = getCategories();
        if (categories != null) {
            for (Category category : categories) {
                if (lat <= category.maxLat && lat >= category.minLat && lng >= category.minLng && lng <= category.maxLng) {
                    ids.add(category.id);
                }
            }
        }
        if (!(lat == 0.0d && lng == 0.0d) && categories != null && this.smartRefresh) {
            return ids.toArray(new String[ids.size()]);
        }
        ids.clear();
        ids.add(this.id);
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Uses the smartRefreshXByCat field as the switch.
     */
    public String[] getSmartXIds(double lat, double lng) {
        return getSmartXIds(lat, lng, this.smartRefreshXByCat);
    }

    /**
     * Works like getSmartIds but appends X to each id, so ABC becomes ABCX, and uses the given
     * flag instead of smartRefresh.
     */
    public String[] getSmartXIds(double lat, double lng, boolean byCategory) {
        List<String> ids = new ArrayList();
        List<Category> categories = getCategories();
        if (categories != null) {
            for (Category category : categories) {
                if (lat <= category.maxLat && lat >= category.minLat && lng >= category.minLng && lng <= category.maxLng) {
                    ids.add(category.id + "X");
                }
            }
        }
        if (!(lat == 0.0d && lng == 0.0d) && categories != null && byCategory) {
            return ids.toArray(new String[ids.size()]);
        }
        ids.clear();
        ids.add(this.id + "X");
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * A null count becomes "1", and "41" becomes "42". Text that is not a whole number makes
     * parseLong throw NumberFormatException.
     */
    public void incNumber() {
        this.count = this.count == null ? "1" : "" + (Long.parseLong(this.count) + 1L);
    }

    /**
     * A point is treated as an area with both corners at that point.
     */
    public List<Category> intersect(double lat, double lng, boolean fully) {
        return intersect(lat, lng, lat, lng, fully);
    }

    /**
     * The int arguments go straight to the int overload, so they must already be in millionths of
     * a degree.
     */
    public List<Category> intersect(int lat, int lng, boolean fully) {
        return intersect(lat, lng, lat, lng, fully);
    }

    /**
     * True while less than newPeriod milliseconds have passed since createdAt. A newPeriod of 0
     * always gives false.
     */
    public boolean isNew() {
        return System.currentTimeMillis() - this.createdAt < this.newPeriod;
    }

    public boolean isRefreshVisible() {
        return this.refreshVisible;
    }

    public boolean isSmartRefreshXByCat() {
        return this.smartRefreshXByCat;
    }

    /**
     * Zeroes this box and every child box, rebuilds both maps, grows each child box from items
     * whose id prefix names it, then grows this box from all items. items must be non-null, and
     * each item id needs at least three characters.
     */
    public void reApplyMinMax() {
        this.minLng = 0.0d;
        this.maxLat = 0.0d;
        this.maxLng = 0.0d;
        this.minLat = 0.0d;
        if (this.categories != null) {
            for (Category category : this.categories) {
                category.minLng = 0.0d;
                category.maxLat = 0.0d;
                category.maxLng = 0.0d;
                category.minLat = 0.0d;
            }
        }
        buildCategoriesCache();
        buildItemsCache();
        // Items whose id prefix matches no child category still widen the outer box in the step
        // below.
        for (Item item : this.items) {
            Category category = getCategory(item.id.substring(0, 3));
            if (category != null) {
                category.applyMinMax(item);
            }
        }
        applyMinMaxItems(this.items);
    }

    /**
     * Removes by id through the map. An item missing from the map is left in the list, and the
     * list removal uses Item equality.
     */
    public void remove(Item item) {
        Item removed = this.itemCache.remove(item.id);
        if (removed != null) {
            this.items.remove(removed);
        }
    }

    /**
     * Each pass removes the category the map points to, then rebuilds the map from what is left. A
     * second category with the same id thus surfaces for the next pass. For example, two
     * categories with id ABC take two passes, and the one removed last is returned.
     */
    public Category removeCategory(String id) {
        Category removed = null;
        Category category = this.categoryCache.remove(id);
        while (category != null) {
            removed = category;
            this.categories.remove(category);
            buildCategoriesCache();
            category = this.categoryCache.remove(id);
        }
        return removed;
    }

    /**
     * Removes by id through favoriteCache; an unknown id changes nothing.
     */
    public void removeFavorite(Item item) {
        Item removed = this.favoriteCache.remove(item.id);
        if (removed != null) {
            this.favorites.remove(removed);
        }
    }

    /**
     * Removes only the category the map holds for that id. Other list entries with the same id
     * stay.
     */
    public void removeCategory(Category category) {
        Category removed = this.categoryCache.remove(category.id);
        if (removed != null) {
            this.categories.remove(removed);
        }
    }

    /**
     * Replaces the entry at index, drops the old id from the map, then registers the new one. If
     * both share an id, the put restores the entry.
     */
    public void set(int index, Item item) {
        Item previous = this.items.set(index, item);
        if (previous != null) {
            this.itemCache.remove(previous.id);
        }
        this.itemCache.put(item.id, item);
    }

    /**
     * The array order is maxLat, minLng, minLat, maxLng. For example, {10, 20, 5, 30} gives
     * latitudes 5 to 10 and longitudes 20 to 30. A null array changes nothing.
     */
    public void setBound(double[] bound) {
        if (bound != null) {
            this.maxLat = bound[0];
            this.minLng = bound[1];
            this.minLat = bound[2];
            this.maxLng = bound[3];
        }
    }

    /**
     * Swaps the list without touching categoryCache. Call buildCategoriesCache before any lookup
     * by id.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Swaps the list without touching itemCache. Call buildItemsCache before add, remove or
     * getItem.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setMeta(String key, Object value) {
        if (this.meta == null) {
            this.meta = new HashMap();
        }
        this.meta.put(key, value);
    }

    /**
     * Zero stores null, so getOptions reads 0. Any other value is stored as the character value
     * plus 48, so 3 becomes '3'.
     */
    public void setOptions(short options) {
        this.optionChars = options == 0 ? null : new char[]{(char) (options + 48)};
    }

    /**
     * Adds the values and stores the sum. For example, 1 and 2 store 3, and no values store 0,
     * which clears the field.
     */
    public void setOptions(short... values) {
        short options = 0;
        for (short value : values) {
            options = (short) (value + options);
        }
        setOptions(options);
    }

    public void setSmartRefreshXByCat(boolean smartRefreshXByCat) {
        this.smartRefreshXByCat = smartRefreshXByCat;
    }

    @Override
    public String toString() {
        return this.id;
    }

    /**
     * Returns the midpoint of the box. When any bound is zero it returns {0, 0}, which getDistance
     * reads as having no centre.
     */
    private double[] getCenter() {
        double[] center = new double[]{0.0d, 0.0d};
        if (!(this.maxLat == 0.0d || this.minLng == 0.0d || this.minLat == 0.0d || this.maxLng == 0.0d)) {
            center[0] = (this.maxLat + this.minLat) / 2.0d;
            center[1] = (this.minLng + this.maxLng) / 2.0d;
        }
        return center;
    }

    /**
     * Scales to millionths of a degree and truncates toward zero. For example, 12.3456789 becomes
     * 12345678.
     */
    public List<Category> intersect(double lat1, double lng1, double lat2, double lng2, boolean fully) {
        return intersect((int) (lat1 * 1E06), (int) (lng1 * 1E06), (int) (lat2 * 1E06), (int) (lng2 * 1E06), fully);
    }

    // With fully set, only bounds whose four corners lie inside the given area match.
    public List<Category> intersect(int lat1, int lng1, int lat2, int lng2, boolean fully) {
        List<Category> result = new ArrayList();
        List<Category> categories = this.categories;
        // With child categories, each child box is tested. Without them, this category's own box
        // is tested instead, and only the overlap and box-holds-area checks apply.
        if (categories != null && categories.size() != 0) {
            for (Category category : this.categories) {
                // Bounds are scaled and truncated the same way as the query area, so the
                // comparisons use whole millionths.
                int maxLat = (int) (category.maxLat * 1E06);
                int minLng = (int) (category.minLng * 1E06);
                int minLat = (int) (category.minLat * 1E06);
                int maxLng = (int) (category.maxLng * 1E06);
                if (fully) {
                    if (FormatUtils.isInside(lat1, lng1, lat2, lng2, maxLat, minLng)
                            && FormatUtils.isInside(lat1, lng1, lat2, lng2, minLat, minLng)
                            && FormatUtils.isInside(lat1, lng1, lat2, lng2, maxLat, maxLng)
                            && FormatUtils.isInside(lat1, lng1, lat2, lng2, minLat, maxLng)) {
                        result.add(category);
                    }
                    continue;
                }
                // The area is passed as left lng1, bottom lat2, right lng2, top lat1, so lat1 is
                // taken as its north edge. A match is an overlap, a box that holds the area, or an
                // area that holds the box. For a point query, intersect catches points strictly
                // inside and contains catches points on an edge.
                if (intersect(lng1, lat2, lng2, lat1, minLng, minLat, maxLng, maxLat)
                        || contains(lng1, lat2, lng2, lat1, minLng, minLat, maxLng, maxLat)
                        || contains(minLng, minLat, maxLng, maxLat, lng1, lat2, lng2, lat1)) {
                    result.add(category);
                }
            }
        } else {
            int maxLat = (int) (this.maxLat * 1E06);
            int minLng = (int) (this.minLng * 1E06);
            int minLat = (int) (this.minLat * 1E06);
            int maxLng = (int) (this.maxLng * 1E06);
            if (fully) {
                if (FormatUtils.isInside(lat1, lng1, lat2, lng2, maxLat, minLng)
                        && FormatUtils.isInside(lat1, lng1, lat2, lng2, minLat, minLng)
                        && FormatUtils.isInside(lat1, lng1, lat2, lng2, maxLat, maxLng)
                        && FormatUtils.isInside(lat1, lng1, lat2, lng2, minLat, maxLng)) {
                    result.add(this);
                }
            } else if (intersect(lng1, lat2, lng2, lat1, minLng, minLat, maxLng, maxLat)
                    || contains(lng1, lat2, lng2, lat1, minLng, minLat, maxLng, maxLat)) {
                result.add(this);
            }
        }
        return result;
    }

    /**
     * Null name or description stay null instead of becoming empty arrays. Coordinates and region
     * are kept as given.
     */
    public Category(String id, String name, String group, String latText, String lngText, String summary,
            String region, String description) {
        this.id = id;
        this.nameChars = name == null ? null : name.toCharArray();
        this.group = group;
        this.latText = latText;
        this.region = region;
        this.lngText = lngText;
        this.summary = summary;
        this.descChars = description == null ? null : description.toCharArray();
    }

    /**
     * extra must be non-null, since toCharArray is called on it directly.
     */
    public Category(String id, String name, String group, String latText, String lngText, String summary,
            String region, String description, String imageUrl, long lastUpdate, String extra) {
        this(id, name, group, latText, lngText, summary, region, description, imageUrl, lastUpdate);
        this.extraChars = extra.toCharArray();
    }

    /**
     * Sets the same fields as the eight-argument constructor, plus imageUrl and lastUpdate.
     */
    public Category(String id, String name, String group, String latText, String lngText, String summary,
            String region, String description, String imageUrl, long lastUpdate) {
        this.id = id;
        this.nameChars = name == null ? null : name.toCharArray();
        this.group = group;
        this.latText = latText;
        this.region = region;
        this.lngText = lngText;
        this.summary = summary;
        this.descChars = description == null ? null : description.toCharArray();
        this.imageUrl = imageUrl;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Like the eight-argument constructor, but a null extra stays null here.
     */
    public Category(String id, String name, String group, String latText, String lngText, String summary,
            String region, String description, String extra) {
        this.id = id;
        this.nameChars = name == null ? null : name.toCharArray();
        this.group = group;
        this.latText = latText;
        this.region = region;
        this.lngText = lngText;
        this.summary = summary;
        this.descChars = description == null ? null : description.toCharArray();
        this.extraChars = extra == null ? null : extra.toCharArray();
    }

    /**
     * Takes both lists as given and builds both maps from them. A null list leaves its map empty.
     */
    public Category(List<Category> categories, List<Item> items) {
        this.categories = categories;
        this.items = items;
        buildCategoriesCache();
        buildItemsCache();
    }

    /**
     * Wraps the single category in a new list, so categoryCache holds just its id.
     */
    public Category(Category category, List<Item> items) {
        List<Category> categories = new ArrayList();
        categories.add(category);
        this.categories = categories;
        this.items = items;
        buildCategoriesCache();
        buildItemsCache();
    }

    /**
     * The cast picks the list-and-list constructor over the category-and-list one.
     */
    public Category(List<Item> items) {
        this((List<Category>) null, items);
    }

    /**
     * Widens each box in list order. A null list makes the loop throw NullPointerException.
     */
    public static void extendMinMax(List<Category> list, double ratio) {
        for (Category category : list) {
            category.extendMinMax(ratio);
        }
    }

    /**
     * Unions each category's box into this one; nulls and boxes with a zero bound are skipped.
     */
    public void applyMinMax(List<Category> list) {
        for (Category category : list) {
            applyMinMax(category);
        }
    }

    /**
     * A box with any bound at zero is ignored. An empty box here copies the other box; otherwise
     * the result is the union of both boxes.
     */
    public void applyMinMax(Category category) {
        if (category != null && category.maxLat != 0.0d && category.minLng != 0.0d && category.minLat != 0.0d
                && category.maxLng != 0.0d) {
            if (this.maxLat == 0.0d && this.minLng == 0.0d && this.minLat == 0.0d && this.maxLng == 0.0d) {
                this.maxLat = category.maxLat;
                this.minLat = category.minLat;
                this.minLng = category.minLng;
                this.maxLng = category.maxLng;
            } else {
                this.maxLat = Math.max(category.maxLat, this.maxLat);
                this.minLat = Math.min(category.minLat, this.minLat);
                this.minLng = Math.min(category.minLng, this.minLng);
                this.maxLng = Math.max(category.maxLng, this.maxLng);
            }
        }
    }

    // True when the second rectangle is valid and encloses the first one.
    public boolean contains(int left, int bottom, int right, int top, int otherLeft, int otherBottom,
            int otherRight, int otherTop) {
        // Bounds are inclusive. For example, (0, 0, 10, 10) lies inside (-5, -5, 20, 20), and a
        // zero-width first rectangle can still be enclosed.
        return otherLeft < otherRight && otherBottom < otherTop && otherLeft <= left && otherBottom <= bottom
                && otherRight >= right && otherTop >= top;
    }

    // True when the two rectangles overlap.
    public boolean intersect(int left, int bottom, int right, int top, int otherLeft, int otherBottom,
            int otherRight, int otherTop) {
        // Comparisons are strict, so boxes that only share an edge do not overlap. For example,
        // (0, 0, 10, 10) and (10, 0, 20, 10) give false.
        return otherLeft < right && left < otherRight && otherBottom < top && bottom < otherTop;
    }

    public Item getItemByTitle(char[] title) {
        // Normalizes by default.
        return getItemByTitle(title, true);
    }

    public Item getItemByTitle(char[] title, boolean normalize) {
        List<Item> found = findByTitle(title, true, normalize);
        // Returns the earliest match in list order, or null when nothing matches or the title is
        // null.
        return found.size() == 0 ? null : found.get(0);
    }

    public List<Item> getItemsByTitle(char[] title) {
        // Normalizes by default.
        return getItemsByTitle(title, true);
    }

    public List<Item> getItemsByTitle(char[] title, boolean normalize) {
        // Returns every match in list order. A null title gives an empty list.
        return findByTitle(title, false, normalize);
    }

    // Flags each incoming item with the kind of change against the known items and returns the items it replaces.
    public List<Item> computeNewItemsFromId(List<Item> list, List<Item> newItems, StringBuilder builder) {
        // An incoming item is matched first by id through itemCache, then by the key built below,
        // so itemCache must be current before the call. Unmatched items always go to newItems. A
        // matched item goes there, with the existing id copied over, only when some bit of state is
        // set, and the existing item it matched is then returned. Matched items without changes
        // end up in neither list.
        List<Item> replaced = new ArrayList();
        // Built fresh on each call from the current items, so only items present at the start can
        // match by key.
        Map<String, Item> byTitleAndPosition = new HashMap();
        if (this.items != null) {
            int size = this.items.size();
            for (Item item : this.items.toArray(new Item[size])) {
                // The key is name, latitude and longitude joined as text, so every known item needs a non-null name.
                // For example, name "Cafe", latitude 1.5 and longitude 2.0 give "Cafe1.52.0". A later item with the
                // same key replaces an earlier one in the map.
                byTitleAndPosition.put(new String(item.name) + item.latitude + item.longitude, item);
            }
        }
        int size = list.size();
        for (Item item : list.toArray(new Item[size])) {
            // An id match wins over a key match. A renamed item with the same id is therefore
            // still matched and flagged with bit 0x20.
            Item existing = this.itemCache.get(item.id);
            if (existing == null) {
                existing = byTitleAndPosition.get(new String(item.name) + item.latitude + item.longitude);
            }
            // state is cleared first so bits left from an earlier run never carry into this
            // comparison.
            item.state = 0L;
            if (existing == null) {
                // An unmatched item gets bit 4 only when its options exceed 1. For example,
                // options 2 set it, while 0 or 1 leave state at 0.
                if (item.getOptions() > 1) {
                    item.state |= 4L;
                }
                newItems.add(item);
            } else {
                // Bit 1 marks a change of latitude, longitude or x. Exact comparison means even
                // tiny coordinate shifts set it.
                if (existing.latitude != item.latitude || existing.longitude != item.longitude || existing.x != item.x) {
                    item.state |= 1L;
                }
                // Bit 4 marks options that rose. For example, 1 to 3 sets it.
                if (item.getOptions() > existing.getOptions()) {
                    item.state |= 4L;
                }
                // Bit 8 marks options that fell but stayed at 2 or more. For example, 3 to 2 sets
                // it, while 3 to 1 sets no bit.
                if (item.getOptions() < existing.getOptions() && item.getOptions() >= 2) {
                    item.state |= 8L;
                }
                // Bit 0x10 is set when suffixChars appears where there was none, or when suffixChars holds a character
                // missing from the existing suffixChars. Characters that are only removed never set it.
                boolean flagsAdded = existing.suffixChars == null && item.suffixChars != null;
                if (item.suffixChars != null && existing.suffixChars != null) {
                    String existingFlags = new String(existing.suffixChars);
                    for (char flag : item.suffixChars) {
                        if (existingFlags.indexOf(flag) == -1) {
                            flagsAdded = true;
                        }
                    }
                }
                if (flagsAdded) {
                    item.state |= 0x10L;
                }
                if (!FormatUtils.sameChars(existing.name, item.name)) {
                    item.state |= 0x20L;
                }
                // Double quotes become single quotes on both sides before comparing, so texts that
                // differ only in quote style count as the same.
                String oldDescription = existing.text == null ? null : existing.text.replace('"', '\'');
                String newDescription = item.text == null ? null : item.text.replace('"', '\'');
                if (!FormatUtils.sameText(oldDescription, newDescription)) {
                    // The distance is computed only when both text values are non-null, so when
                    // either is null no bit is set. Bit 2 needs a distance above 50, and distances
                    // from 51 to 99 are also logged.
                    if (existing.text != null && item.text != null) {
                        // StringUtils.getLevenshteinDistance counts single-character edits between
                        // the raw texts, before any quote replacement. For example, 60 edits set
                        // bit 2 and are logged, while 120 edits set bit 2 without a log line.
                        int distance = StringUtils.getLevenshteinDistance(existing.text, item.text);
                        if (distance > 50) {
                            item.state |= 2L;
                        }
                        if (distance > 50 && distance < 100) {
                            logger.warning("\nDescriptions are close, Levenshtein Distance is " + distance + "\n"
                                    + existing.text + "\n" + item.text);
                        }
                    }
                }
                // Any set bit sends the item on as a replacement. It takes the existing id, so
                // later lookups by id find the same slot.
                if (item.state != 0L) {
                    item.id = existing.id;
                    replaced.add(existing);
                    newItems.add(item);
                }
            }
        }
        return replaced;
    }
}
