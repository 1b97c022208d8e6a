/*
 * Builds HTML fragments for an item in a given DisplayMode, which callers such as
 * NotificationScheduler render. The append methods write into the caller's buffer and report
 * whether they added anything, and appendSeparator and appendBreak add a separator only after
 * existing text, so pieces can be chained into one buffer. A Localizer supplies texts, dates,
 * categories and coordinates. The option helpers look up texts by numbered keys, and the protected
 * canShowImage and canShowMap decide per mode which media to include, so that subclasses can
 * change it.
 */
package app.alerts;

import alpha.core.model.Category;
import alpha.core.model.Item;

import common.view.DisplayOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Formats an item as HTML text for a display mode: title, location line, extras and image links.
 */
public class BaseItemFormatter implements DisplayOptions
{
    /**
     * Finds the texts and formats the values the formatter prints.
     */
    public interface Localizer
    {
        /**
         * The text under the key formatted with the arguments, or null when there is none.
         */
        String getString(String key, Object... args);

        String formatDate(long time);

        String formatCategory(Item item);

        String formatCoordinates(double latitude, double longitude);
    }

    /**
     * An image to show with an item; expiresAt is in milliseconds, 0 for never.
     */
    public static class ImageLink
    {
        public String url;
        public String title;
        public long expiresAt;
        public int width;
        public int height;

        public ImageLink(String url, String title, long expiresAt, int width, int height)
        {
            this.url = url;
            this.title = title;
            this.expiresAt = expiresAt;
            this.width = width;
            this.height = height;
        }

        public int getWidth()
        {
            return width;
        }

        public void setWidth(int width)
        {
            this.width = width;
        }

        public int getHeight()
        {
            return height;
        }

        public void setHeight(int height)
        {
            this.height = height;
        }
    }

    /**
     * The static map of an item's position: latitude, longitude, then the same pair for the marker.
     */
    protected static final String MAP_IMAGE_URL = "https://staticmap.openstreetmap.de/staticmap.php?center=%1$s,%2$s&zoom=8&size=400x200&markers=%1$s,%2$s";

    /**
     * One short date-time format of the default locale per formatter, created with the instance.
     */
    protected DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Appends the item's name; true when it appended anything.
     */
    public boolean appendTitle(Category category, Item item, DisplayMode mode, Appendable sb, Localizer localizer)
            throws IOException
    {
        // An item with no name, or an empty one, appends nothing, so callers can tell an untitled
        // item by the false result.
        if (item == null || item.name == null || item.name.length == 0)
            return false;
        sb.append(new String(item.name));
        return true;
    }

    /**
     * The location line of the user's own searches and of news items: the category, the position and, for news,
     * the date, joined by " - ".
     */
    public boolean appendLocation(Category category, Item item, DisplayMode mode, Appendable sb, Localizer localizer)
            throws IOException
    {
        if (localizer == null)
            return false;
        String sep = "";
        final List<String> parts = new ArrayList<String>();
        parts.add(localizer.formatCategory(item));
        parts.add(localizer.formatCoordinates(item.latitude, item.longitude));
        if (mode == DisplayMode.news && item.beginTime != 0)
            parts.add(localizer.formatDate(item.beginTime * 1000));
        for (String part : parts)
        {
            // Null or empty parts are skipped without a separator: category "Storm" with no
            // coordinates gives "Storm", and with coordinates "47.1, 8.2" gives "Storm - 47.1,
            // 8.2". sep is local, so the first part is never preceded by a separator, even when sb
            // already holds text.
            if (part != null && part.length() > 0)
            {
                sb.append(sep).append(part);
                sep = " - ";
            }
        }
        return sep.length() > 0;
    }

    /**
     * Appends the item's text and, where {@link #canShowImage} allows, its image; true when it appended anything.
     */
    public boolean appendExtras(DisplayMode mode, Category category, Item item, StringBuilder sb, Localizer localizer)
    {
        // The length is taken first, so the result reports growth from this call alone.
        final int length = sb.length();
        if (item.text != null && item.text.length() > 0)
        {
            // appendBreak adds "<br>" only after existing text, so "Storm" plus the text "Hail"
            // becomes "Storm<br>Hail", and an empty buffer just "Hail".
            appendBreak(sb);
            sb.append(item.text);
        }
        // In this class only detail and news modes inline the image, so notification text never
        // carries one.
        if (item.imageUrl != null && canShowImage(item, mode))
        {
            appendBreak(sb);
            sb.append("<img src='").append(item.imageUrl).append("'/>");
        }
        return sb.length() > length;
    }

    /**
     * The item's image, titled with its name, and, where {@link #canShowMap} allows and a merged map image is
     * wanted, the map of its position.
     */
    public List<ImageLink> getImageLinks(Category category, Item item, DisplayMode mode, Localizer localizer, boolean mergedMapImage)
    {
        final List<ImageLink> links = new ArrayList<ImageLink>();
        // A null item yields an empty list, never null.
        if (item == null)
            return links;
        if (item.imageUrl != null && item.imageUrl.length() > 0)
            links.add(new ImageLink(item.imageUrl, item.name == null ? null : new String(item.name), 0, 0, 0));
        if (mergedMapImage && canShowMap(item, mode))
            links.add(new ImageLink(String.format(MAP_IMAGE_URL, item.latitude, item.longitude), null, 0, 400, 200));
        return links;
    }

    /**
     * The text of option number index under "android.core." + prefix + index, or null when there is none.
     */
    public StringBuilder getOptionText(Item item, String prefix, short index, Localizer localizer)
    {
        // The key joins prefix and number, so prefix "option" with index 3 gives
        // "android.core.option3"; a new StringBuilder is returned so the caller can append to it.
        final String text = localizer == null ? null : localizer.getString("android.core." + prefix + index);
        return text == null ? null : new StringBuilder(text);
    }

    /**
     * The generic text of option number index.
     */
    public StringBuilder getDefaultOptionText(Item item, short index, Localizer localizer)
    {
        // Index 0, which Item.getFirstOption returns when no option is set, has no text.
        return index == 0 ? null : getOptionText(item, "option", index, localizer);
    }

    /**
     * The generic title of option number index.
     */
    public StringBuilder getDefaultOptionTitle(Item item, short index, Localizer localizer)
    {
        // Index 3 looks up "android.core.option3_s"; index 0 or a missing localizer gives null.
        final String title = index == 0 || localizer == null ? null : localizer.getString("android.core.option" + index + "_s");
        return title == null ? null : new StringBuilder(title);
    }

    /**
     * Whether the item's image is shown inline with its text.
     */
    protected boolean canShowImage(Item item, DisplayMode mode)
    {
        return mode == DisplayMode.detail || mode == DisplayMode.news;
    }

    /**
     * Whether the map of the item's position is shown.
     */
    protected boolean canShowMap(Item item, DisplayMode mode)
    {
        return mode == DisplayMode.detail;
    }

    /**
     * The item's web page, or null.
     */
    public String getLink(Category category, Item item)
    {
        return item == null ? null : item.url;
    }

    /**
     * Appends the separator only after existing text.
     */
    public void appendSeparator(StringBuilder sb, String separator)
    {
        // Nothing is added to an empty buffer, so chained pieces never start with a separator.
        if (sb.length() > 0)
            sb.append(separator);
    }

    public void appendBreak(StringBuilder sb)
    {
        appendSeparator(sb, "<br>");
    }
}
