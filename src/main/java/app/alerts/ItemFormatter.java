/*
 * Turns an alert Item into HTML-ish display text and image links, overriding the base formatter
 * per display mode. Most behaviour is keyed on the character at index 3 of item.code: '2' switches
 * location labels to one lookup per suffix character, '5' adds a more-information link and
 * rewrites relative image paths, and '6' replaces image links with five pollution charts.
 * Localized strings come from resource keys built as "android.core." plus a prefix made of "al",
 * that character and the item's suffix characters. appendExtras, getDefaultOptionText and
 * buildDataText share that prefix scheme, each trying the most specific key first.
 */
package app.alerts;

import alpha.core.model.Category;
import alpha.core.model.Item;
import common.app.util.FormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemFormatter extends BaseItemFormatter
{
    /**
     * Pollution chart labels are static and are filled once, from whichever localizer first
     * reaches the '6' branch of getImageLinks; later calls reuse them whatever their localizer.
     */
    private static String pm25Label;
    private static String pm10Label;
    private static String o3Label;
    private static String so2Label;
    private static String coLabel;

    /**
     * Returns true only if at least one label, arrow or status text was written; item.code must be
     * at least four characters long, since index 3 is read without a check.
     */
    @Override
    public boolean appendLocation(Category category, Item item, DisplayMode mode, Appendable sb, Localizer localizer)
            throws IOException
    {
        boolean appended = false;

        // Text is collected here and handed to the Appendable once at the end, so the output
        // receives a single append.
        StringBuilder tmp = new StringBuilder();

        boolean isShare = mode == DisplayMode.share;

        // Own searches and news mode skip all of the logic below and use the base formatter's
        // location text unchanged.
        if (item.isMySearch() || mode == DisplayMode.news)
            return super.appendLocation(category, item, mode, sb, localizer);

        // Example: index-3 char '2' with suffix "ab" gives codes "2ab". The keys
        // "android.core.al2a" and "android.core.al2b" are looked up and joined with " - ". For any
        // other char the whole string forms one key, which is looked up once.
        char ctry = item.code.charAt(3);
        boolean perType = ctry == '2';
        String codes = ctry + (item.suffixChars == null ? "" : new String(item.suffixChars));

        String sep = "";
        // With '2' and no suffix characters, codes is just "2" and this loop runs zero times, so
        // no location label is written.
        for (int i = perType ? 1 : 0; i < (perType ? codes.length() : 1); i++)
        {
            String code = null;
            if (localizer != null)
            {
                code = localizer.getString("android.core.al" + (perType ? "2" + codes.charAt(i) : codes));
            }

            if (code != null)
            {
                tmp.append(sep).append(code);
                appended = true;
                sep = " - ";
            }
        }

        // Several flags are read from the item's state bits and option bits, but "changed" comes
        // from item.level being exactly 2 instead.
        boolean increasing = item.hasState(4L);
        boolean decreasing = item.hasState(8L);
        boolean moved = item.hasState(1L);
        boolean newItem = item.hasState(16L);
        boolean changed = item.level == 2L;
        boolean expands = item.hasState(32L);

        boolean extended = item.hasOption((short) 2);
        boolean bigger = item.hasOption((short) 4);
        boolean veryBig = item.hasOption((short) 8);

        // The arrow shows only for items that are not new; its colour is picked by priority,
        // veryBig first, then bigger, then the default.
        if ((increasing || decreasing) && !newItem)
        {
            String arrow = (char) (increasing ? 8599 : 8600) + "";
            tmp.append(" <b><font color='" + (veryBig ? "#CC0000" : bigger ? "#FF8800" : "#FFCC33") + "'>" + arrow + "</font></b>");
            sep = " ";
            appended = true;
        }

        // At most one status text is added, chosen in this order: the three change texts (never in
        // share mode), then the option texts, largest option first, with option 2 shown only in
        // email, share, notification and widget modes.
        if (expands && !isShare)
        {
            tmp.append(sep).append(localizer.getString("android.core.title_changed"));
            appended = true;
        }
        else if (moved && !isShare)
        {
            tmp.append(sep).append(localizer.getString("android.core.position_changed"));
            appended = true;
        }
        else if (changed && !isShare)
        {
            tmp.append(sep).append(localizer.getString("android.core.des_changed"));
            appended = true;
        }
        else if (veryBig)
        {
            tmp.append(sep)
               .append(localizer.getString("android.core.option4_s"));
            appended = true;
        }
        else if (bigger)
        {
            tmp.append(sep)
               .append(localizer.getString("android.core.option3_s"));
            appended = true;
        }
        else if (extended && (mode == DisplayMode.email || mode == DisplayMode.share || mode == DisplayMode.notification || mode == DisplayMode.widget))
        {
            tmp.append(sep)
               .append(localizer.getString("android.core.option2_s"));
            appended = true;
        }

        sb.append(tmp);

        return appended;
    }

    @Override
    public boolean appendExtras(DisplayMode mode, Category category, Item item, StringBuilder sb, Localizer localizer)
    {
        // Both times are epoch seconds, multiplied by 1000 for Date; the period is skipped if
        // either one is zero.
        if (item.beginTime != 0 && item.endTime != 0)
        {
            appendSeparator(sb, "<br>");
            sb.append(String.format(localizer.getString("android.core.period",
                                    shortDateTimeFormat.format(new Date(item.beginTime * 1000)),
                                    shortDateTimeFormat.format(new Date(item.endTime * 1000)))));
        }

        String data = buildDataText(item, localizer);
        if (data != null && data.length() > 0)
        {
            appendBreak(sb);
            sb.append(data);
        }

        String text = item.text;
        if (text != null && text.length() > 0)
        {
            appendBreak(sb);
            // The bold details header appears only when something is already in sb and the text
            // does not open with its own bold tag.
            if (sb.length() > 0 && !item.text.startsWith("<b>"))
                sb.append("<b>").append(localizer.getString("android.core.details")).append("<br/></b>");
            // In notification mode the replaced sequence is a literal backslash followed by n, not
            // a newline character.
            if (mode == DisplayMode.notification)
            {
                sb.append(item.text.replace("\\n", ". "));
            }
            else if (mode == DisplayMode.news)
            {
                // Double newlines must become paragraph tags before single ones are replaced, or
                // each newline of a pair would turn into its own line break.
                sb.append(item.text.replace("\n\n", "<p>").replace("\n", "<br>"));
            }
            else
                sb.append(item.text);
        }

        String link = getLink(category, item);
        char ctry = item.code.charAt(3);
        // The more-information line is added only for code character '5' and a non-null link.
        if (localizer != null && link != null && ctry == '5')
        {
            appendBreak(sb);
            sb.append(localizer.getString("android.core.more.information.on", link, link));
        }

        // add extra info after description
        if (localizer != null && (item.text == null || mode == DisplayMode.detail))
        {
            StringBuilder key = getDefaultOptionTitle(item, item.getFirstOption(), localizer);
            StringBuilder defaultText = getDefaultOptionText(item, item.getFirstOption(), localizer);

            // The default option block is written only when both its title and its text are
            // non-empty.
            if (key != null && key.length() > 0 && defaultText != null && defaultText.length() > 0)
            {
                appendBreak(sb);
                sb.append(key)
                  .append("<br>")
                  .append(defaultText);
            }
        }

        // Always returns false, whatever was appended.
        return false;
    }

    @Override
    public boolean appendTitle(Category category, Item item, DisplayMode mode, Appendable sb, Localizer localizer)
            throws IOException
    {
        boolean shown = false;
        boolean extended = false;
        // A marker on the item puts a "*** " prefix before the base title and makes the title
        // count as shown even if the base wrote nothing.
        if ((item != null) && (category != null) && (item.marker != null))
        {
            sb.append("*** ");
            extended = true;
        }

        if (super.appendTitle(category, item, mode, sb, localizer) || extended)
        {
            shown = true;
        }

        // The parent category's description, if non-empty, is appended in parentheses except in
        // notification and widget modes.
        if (category != null && mode != DisplayMode.notification && mode != DisplayMode.widget)
        {
            Category parent = category.getCategory(item);
            if (parent != null && parent.descChars != null)
            {
                String district = FormatUtils.asString(parent.descChars);
                if (!FormatUtils.isEmpty(district))
                {
                    shown = true;
                    sb.append(" (").append(district).append(")");
                }
            }
        }

        return shown;
    }

    @Override
    public List<ImageLink> getImageLinks(Category category, Item item, DisplayMode mode, Localizer localizer, boolean mergedMapImage)
    {
        List<ImageLink> listIn = super.getImageLinks(category, item, mode, localizer, mergedMapImage);

        // A missing item or code yields ' ', which matches none of the special cases, so links
        // then follow the generic branch.
        char ctry = item != null && item.code != null ? item.code.charAt(3) : ' ';
        // check for pm2.5 site
        List<ImageLink> listOut = new ArrayList<ImageLink>();
        for (ImageLink link : listIn)
        {
            if (ctry == '6')
            {
                // For '6' items, absolute URLs are dropped and each remaining link's URL is used
                // as a location id for the chart set.
                if (link.url.startsWith("http"))
                    continue;

                String loc = link.url;
                if (pm25Label == null)
                {
                    pm25Label = localizer.getString("android.core.pollution_pm25");
                    pm10Label = localizer.getString("android.core.pollution_pm10");
                    o3Label = localizer.getString("android.core.pollution_o3");
                    so2Label = localizer.getString("android.core.pollution_so2");
                    coLabel = localizer.getString("android.core.pollution_co");
                }
                // Each location id becomes five 800x300 chart links, each expiring one hour after
                // now.
                listOut.add(new ImageLink("http://aqicn.org/aqicn/aqimg/" + loc + "/waqi_pm25_800_300_2.png&hasheader", pm25Label, System.currentTimeMillis() + 3600 * 1000, 800, 300));
                listOut.add(new ImageLink("http://aqicn.org/aqicn/aqimg/" + loc + "/waqi_pm10_800_300_2.png&hasheader", pm10Label, System.currentTimeMillis() + 3600 * 1000, 800, 300));
                listOut.add(new ImageLink("http://aqicn.org/aqicn/aqimg/" + loc + "/waqi_o3_800_300_2.png&hasheader", o3Label, System.currentTimeMillis() + 3600 * 1000, 800, 300));
                listOut.add(new ImageLink("http://aqicn.org/aqicn/aqimg/" + loc + "/waqi_so2_800_300_2.png&hasheader", so2Label, System.currentTimeMillis() + 3600 * 1000, 800, 300));
                listOut.add(new ImageLink("http://aqicn.org/aqicn/aqimg/" + loc + "/waqi_co_800_300_2.png&hasheader", coLabel, System.currentTimeMillis() + 3600 * 1000, 800, 300));
                continue;
            }

            // Relative paths get one of two base paths, chosen by whether the item carries data.
            if (ctry == '5')
            {
                // local path ...
                if (item.getData() == null)
                    link.url = "http://images.volcanodiscovery.com/uploads/tx_volcanoes/" + link.url;
                else
                    link.url = "http://images.volcanodiscovery.com/uploads/pics/" + link.url;
                // The trailing l makes the product long; with int arithmetic one year in
                // milliseconds (31,536,000,000) would overflow.
                link.expiresAt = System.currentTimeMillis() + 365 * 24 * 3600 * 1000l;
                listOut.add(link);
            }
            else
            {
                // Links to this host get a 454x280 default only in each dimension that is still
                // zero.
                if (link.url.indexOf("www.vigicrues.gouv.fr") >= 0)
                {
                    // add default size for that floods?!
                    if (link.getWidth() == 0)
                        link.setWidth(454);
                    if (link.getHeight() == 0)
                        link.setHeight(280);
                }
                // The link is already in listOut, so clearing its title in news mode also clears
                // it in the list.
                listOut.add(link);

                //no title, merged image available
                if (mode == DisplayMode.news)
                    link.title = null;
            }
        }

        // copy news-imageurl
        if (mode == DisplayMode.detail && category.news != null)
        {
            // The news list is copied to an array first; each news item whose data equals this
            // item's code adds its links through a news-mode call, which cannot recurse again
            // because only detail mode enters this block.
            int n = category.news.size();
            Item[] news = category.news.toArray(new Item[n]);
            for (int i = 0; i < n; i++)
            {
                Item newsItem = news[i];

                // news, add news links
                if (item.code != null && item.code.equals(newsItem.getData()))
                    listOut.addAll(getImageLinks(category, newsItem, DisplayMode.news, localizer, mergedMapImage));
            }
        }

        return listOut;
    }

    @Override
    public StringBuilder getDefaultOptionText(Item item, short index, Localizer localizer)
    {
        // Tries the full prefix first, then without suffix, then the base: code character '4' with
        // suffix "c" tries "al4c_", then "al4_".
        String ctry = item.code.substring(3, 4);
        String code = "al" + ctry + (item.suffixChars == null ? "" : new String(item.suffixChars)) + "_";
        StringBuilder tmp = getOptionText(item, code, index, localizer);
        if (tmp == null)
            tmp = getOptionText(item, "al" + ctry + "_", index, localizer);
        if (tmp == null)
            return super.getDefaultOptionText(item, index, localizer);
        else
            return tmp;
    }

    protected String buildDataText(Item item, Localizer localizer)
    {
        // Builds the same prefix as getDefaultOptionText but without a fallback, so "al4c_" reads
        // only key "android.core.al4c_data".
        String ctry = item.code.substring(3, 4);
        String code = "al" + ctry + (item.suffixChars == null ? "" : new String(item.suffixChars)) + "_";

        return buildDataTextFor(item, code, localizer);
    }

    protected String buildDataTextFor(Item item, String prefix, Localizer localizer)
    {
        String text;
        if (item.dataString != null && localizer != null)
        {
            // The pipe-separated data becomes the format arguments, so "3|5" supplies "3" and "5";
            // trailing empty parts are dropped by String.split.
            String[] optionals = item.dataString.split("\\|");
            text = localizer.getString("android.core." + prefix + "data", optionals);
        }
        else
            text = null;

        return text;
    }

    @Override
    protected boolean canShowImage(Item item, DisplayMode mode)
    {
        // Images are never shown by this formatter in any mode.
        return false;
    }

    @Override
    protected boolean canShowMap(Item item, DisplayMode mode)
    {
        // A map is allowed only for notifications that have neither summary nor text.
        return mode == DisplayMode.notification && item.summary == null && item.text == null;
    }

    @Override
    public String getLink(Category category, Item item)
    {
        char ctry = item != null && item.code != null ? item.code.charAt(3) : ' ';

        // For '5' items with data, the category item named by that data, when found, replaces this
        // item for building the link; ctry stays taken from the original item.
        if (ctry == '5' && item.getData() != null)
        {
            Item source = category.getItem(item.getData());
            if (source != null)
                item = source;
        }

        // For '6' the link ends with the code after its first four characters, so code "abc6XYZ"
        // gives "XYZ".
        String link;
        if (ctry == '6')
            link = "http://aqicn.info/json/mapinfo/@" + item.code.substring(4);
        else if (ctry == '5' && item.imageUrl != null && !item.imageUrl.startsWith("http"))
            link = "http://www.volcanodiscovery.com/" + item.imageUrl;
        else
            link = super.getLink(category, item);

        return link;
    }
}
