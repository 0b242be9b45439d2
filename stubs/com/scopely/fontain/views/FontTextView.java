// Stand-in for Fontain's FontTextView (see com.scopely.fontain.Fontain): a TextView that draws its
// text in the family given to Fontain.init.
package com.scopely.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.scopely.fontain.Fontain;

public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Fontain.getTypeface() != null) {
            setTypeface(Fontain.getTypeface());
        }
    }
}
