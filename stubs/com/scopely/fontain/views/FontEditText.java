// Stand-in for Fontain's FontEditText (see com.scopely.fontain.Fontain): a EditText that draws its
// text in the family given to Fontain.init.
package com.scopely.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.scopely.fontain.Fontain;

public class FontEditText extends EditText {

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Fontain.getTypeface() != null) {
            setTypeface(Fontain.getTypeface());
        }
    }
}
