/*
 * Reduces a string of warning-code characters to a canonical key via a static lookup table, and
 * also holds a static table of links keyed by two-letter codes. lookupCode and lookupCodeWith both
 * end in lookupCodeIn, which sorts the characters, removes every 'b', and looks the result up in
 * codes. A miss falls back to the caller's default key or to the smallest remaining character.
 * Both maps are filled once in the static initializer and are only read afterwards.
 */
package app.alerts;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class WarningCodes extends BaseHelper
{
    /**
     * Keys are written in sorted character order without 'b' so they can match the normalized
     * lookup key; LinkedHashMap keeps insertion order.
     */
    private static final Map<String, String> codes = new LinkedHashMap<String, String>();
    /**
     * Public and mutable; a key put twice keeps its first position in iteration order and its last
     * value.
     */
    public static final Map<String, String> countryLinks = new LinkedHashMap<String, String>();
    static
    {
        codes.put("14", "4");
        codes.put("124", "24");
        codes.put("12", "12");
        codes.put("127", "127");
        codes.put("13", "13");
        codes.put("16", "16");
        codes.put("17", "17");
        codes.put("17a", "17a");
        codes.put("1a", "1a");
        codes.put("24", "24");
        codes.put("26", "26");
        codes.put("27", "27");
        codes.put("2a", "2a");
        codes.put("37", "37");
        codes.put("38", "38");
        codes.put("46", "46");
        codes.put("67", "67");
        codes.put("7a", "7a");
        codes.put("7ac", "7ac");
        codes.put("8a", "8a");
        codes.put("ac", "ac");
        codes.put("123", "13");
        codes.put("126", "26");
        codes.put("12a", "12");
        codes.put("135", "13");
        codes.put("137", "37");
        codes.put("138", "38");
        codes.put("13a", "13");
        codes.put("14a", "1a");
        codes.put("15", "5");
        codes.put("158", "8");
        codes.put("15a", "5");
        codes.put("18", "8");
        codes.put("19", "9");
        codes.put("1cd", "d");
        codes.put("1c", "c");
        codes.put("1d", "d");
        codes.put("23", "2");
        codes.put("23a", "2");
        codes.put("246", "24");
        codes.put("27a", "27");
        codes.put("29", "9");
        codes.put("29a", "9");
        codes.put("29d", "d");
        codes.put("2c", "c");
        codes.put("2cd", "d");
        codes.put("2d", "d");
        codes.put("34", "3");
        codes.put("345", "3");
        codes.put("34a", "3");
        codes.put("358", "38");
        codes.put("35a", "3");
        codes.put("35", "5");
        codes.put("37a", "37");
        codes.put("38a", "38");
        codes.put("3a", "3");
        codes.put("3ac", "c");
        codes.put("3c", "c");
        codes.put("45", "5");
        codes.put("4a", "4");
        codes.put("58", "8");
        codes.put("58a", "58");
        codes.put("5a", "5");
        codes.put("7c", "c");
        codes.put("9d", "d");
        codes.put("ad", "d");
        codes.put("cd", "d");
        codes.put("9a", "9");
        codes.put("9ac", "9");
        codes.put("179", "9");
        codes.put("aa", "a");

        countryLinks.put("cz", "http://www.chmi.cz/files/portal/docs/meteo/om/zpravy/index.html");
        countryLinks.put("fr", "http://www.meteo-france.mobi/home#!vigilance_bulletin");
        countryLinks.put("ad", "http://www.meteo-france.mobi/home#!vigilance_bulletin");
        countryLinks.put("be", "http://www.meteo.be/meteo/view/fr/112905-Avertissements.html");
        countryLinks.put("de", "http://mobil.dwd.de/inm/wettergefahren");
        countryLinks.put("at", "http://warnungen.zamg.at/html/de/heute/alle/at");
        countryLinks.put("it", "http://www.meteoam.it/?q=meteoalarm");
        countryLinks.put("es", "http://www.aemet.es/es/movil/avisos?datos=det");
        countryLinks.put("hr", "http://meteo.hr");
        countryLinks.put("hu", "http://www.met.hu/idojaras/veszelyjelzes/riasztas");
        countryLinks.put("mt", "http://weather.maltairport.com");
        countryLinks.put("gr", "http://www.hnms.gr");
        countryLinks.put("fi", "http://m.fmi.fi/saa");
        countryLinks.put("is", "http://www.vedur.is");
        countryLinks.put("me", "http://www.meteo.co.me");
        countryLinks.put("nl", "http://www.knmi.nl");
        countryLinks.put("lv", "http://www.meteo.lv");
        countryLinks.put("no", "http://www.yr.no/place/Norway");
        countryLinks.put("pt", "http://www.ipma.pt/pt");
        countryLinks.put("pl", "http://www.pogodynka.pl/polska/ostrzezenia");
        countryLinks.put("in", "http://202.54.31.6/imd");
        countryLinks.put("au", "http://www.bom.gov.au");
        countryLinks.put("us", "http://www.weather.gov");
        countryLinks.put("sk", "http://www.shmu.sk/sk/?page=987");
        countryLinks.put("ee", "http://www.emhi.ee");
        countryLinks.put("bg", "http://www.meteo.bg");
        countryLinks.put("se", "http://www.smhi.se/vadret/vadret-i-sverige/Varningar");
        countryLinks.put("rs", "http://www.hidmet.gov.rs/index_eng.php");
        countryLinks.put("gb", "http://www.metoffice.gov.uk/mobile/warnings");
        countryLinks.put("ie", "http://m.met.ie");
        countryLinks.put("ch", "http://www.meteosuisse.admin.ch");
        countryLinks.put("si", "http://meteo.arso.gov.si");
        countryLinks.put("hr", "http://meteo.hr");
        countryLinks.put("lu", "http://www.meteolux.lu");
    }

    /**
     * Looks up with no default key, so a miss returns the smallest character of the sorted code.
     */
    public static String lookupCode(String code)
    {
        return lookupCodeWith(null, code, null);
    }

    /**
     * sb is only passed through; defaultKey replaces the smallest-character fallback on a miss.
     */
    public static String lookupCodeWith(StringBuilder sb, String code, String defaultKey)
    {
        return lookupCodeIn(codes, sb, code, defaultKey);
    }

    private static String lookupCodeIn(Map<String, String> map, StringBuilder sb, String code, String defaultKey)
    {
        // A one-character code is returned as is, even "b", which is not removed here.
        if (code.length() == 1)
            return code.charAt(0) + "";
        // sort
        int n = code.length();
        char[] a = new char[n];
        code.getChars(0, n, a, 0);
        // Sorting makes lookup order-independent: "a41" sorts to "14a", which maps to "1a".
        Arrays.sort(a);
        // Removing 'b' after sorting means "b31" becomes "13", which maps to "13"; a code of only
        // 'b's becomes empty and is returned as "".
        String key = new String(a).replace("b", "");
        // A single character left after removing 'b' is returned without a map lookup.
        if (key.length() > 1)
        {
            key = map.get(key);
            if (key == null)
            {
                // On a miss with no default, the first sorted character is used, so unknown "xz"
                // returns "x".
                key = defaultKey != null ? defaultKey : new String(a).replace("b", "").charAt(0) + "";
            }
        }
        return key;
    }
}
