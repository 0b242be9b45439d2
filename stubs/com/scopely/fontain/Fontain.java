// Stand-in for the Fontain font library, which no registry here serves: init loads the family's
// font from the app's assets (fonts/<family>.ttf) and the Font* views draw their text in it.
package com.scopely.fontain;

import android.content.Context;
import android.graphics.Typeface;

public class Fontain {

    private static Typeface typeface;

    public static void init(Context context, String family) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + family + ".ttf");
    }

    /**
     * The family given to init, or null before init, when views keep the default font.
     */
    public static Typeface getTypeface() {
        return typeface;
    }
}
