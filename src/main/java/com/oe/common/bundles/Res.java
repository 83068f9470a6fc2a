/*
 * Loads the text bundle for the default JVM locale once, at class initialization; get throws
 * MissingResourceException for an unknown key.
 */
package com.oe.common.bundles;

import java.util.Locale;
import java.util.ResourceBundle;

public class Res {

    private static ResourceBundle bundle;

    static {
        bundle = ResourceBundle.getBundle("com.oe.common.bundles.text", Locale.getDefault());
    }

    public static final String get(String key) {
        return bundle.getString(key);
    }

    public static ResourceBundle getBundle() { return bundle; }
}
