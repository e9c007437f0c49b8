package com.miderio.rate_this;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font of assets/fonts once and keeps it, as every row sets its typefaces.
 */
public class TypeFace {

    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context c, String name) {
        synchronized (cache) {
            Typeface t = cache.get(name);
            if (t == null) {
                t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
                cache.put(name, t);
            }
            return t;
        }
    }
}
