/*
 * Base class that WarningCodes extends; note accepts a string and returns without acting on it.
 */
package app.alerts;

import java.util.HashMap;

public class BaseHelper
{
    static
    {
        new HashMap<Object, Object>();
    }

    public static void note(String s)
    {
    }
}
