package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.google.android.material.internal.f_2;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TextWidthTest extends AppHarness implements f_2.b_2 {

    private int changes, stateChanges;

    @Override
    public int[] getState() {
        return new int[0];
    }

    @Override
    public void a() {
        changes++;
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        stateChanges++;
        return false;
    }

    @Test
    public void widthIsCachedUntilStaleOrNewAppearance() {
        Context context = RuntimeEnvironment.getApplication();
        TextAppearance body = new TextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Body1);
        f_2 text = new f_2(this);
        text.h(body, context);
        assertEquals(1, changes);
        assertEquals(1, stateChanges);
        float narrow = text.f("ab");
        assertEquals(text.e().measureText("ab"), narrow, 0f);
        assertEquals(narrow, text.f("abcdefgh"), 0f);
        text.i(true);
        float wide = text.f("abcdefgh");
        assertNotEquals(narrow, wide, 0f);
        text.h(body, context);
        assertEquals(1, changes);
        assertEquals(wide, text.f("abcd"), 0f);

        text.h(new TextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Display1), context);
        assertEquals(2, changes);
        assertEquals(2, stateChanges);
        assertEquals(text.e().measureText("abcd"), text.f("abcd"), 0f);
        assertNotEquals(wide, text.f("abcd"), 0f);
    }
}
