// Stand-in for Fontain's FontButton (see com.scopely.fontain.Fontain): a Button that draws its
// text in the family given to Fontain.init.
package com.scopely.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.scopely.fontain.Fontain;

public class FontButton extends Button {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Fontain.getTypeface() != null) {
            setTypeface(Fontain.getTypeface());
        }
    }
}
