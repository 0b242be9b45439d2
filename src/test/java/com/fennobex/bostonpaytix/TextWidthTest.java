/*
 * Checks how the material text helper caches a text width, using this test as its delegate to
 * count size changes and state callbacks. One width is measured and then reused for other strings
 * until it is marked dirty or a different appearance is set.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.google.android.material.internal.TextDrawableHelper;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TextWidthTest extends AppHarness implements TextDrawableHelper.TextDrawableDelegate {

    /**
     * Counts of onTextSizeChange and onStateChange calls, which the test compares after each
     * appearance change.
     */
    private int changes, stateChanges;

    @Override
    public int[] getState() {
        return new int[0];
    }

    @Override
    public void onTextSizeChange() {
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
        TextDrawableHelper text = new TextDrawableHelper(this);
        text.setTextAppearance(body, context);
        // Setting an appearance calls back once for size and once for state.
        assertEquals(1, changes);
        assertEquals(1, stateChanges);
        float narrow = text.getTextWidth("ab");
        assertEquals(text.getTextPaint().measureText("ab"), narrow, 0f);
        // The width measured for ab is cached and returned for a longer string until it is marked
        // dirty.
        assertEquals(narrow, text.getTextWidth("abcdefgh"), 0f);
        text.setTextWidthDirty(true);
        float wide = text.getTextWidth("abcdefgh");
        assertNotEquals(narrow, wide, 0f);
        // Setting the same appearance again gives no size callback and keeps the cached width.
        text.setTextAppearance(body, context);
        assertEquals(1, changes);
        assertEquals(wide, text.getTextWidth("abcd"), 0f);

        // A different appearance forces a new measurement, so the width matches the paint again,
        // now for abcd.
        text.setTextAppearance(new TextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Display1), context);
        assertEquals(2, changes);
        assertEquals(2, stateChanges);
        assertEquals(text.getTextPaint().measureText("abcd"), text.getTextWidth("abcd"), 0f);
        assertNotEquals(wide, text.getTextWidth("abcd"), 0f);
    }
}
