package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Measures text with one paint and caches the width until it is marked stale. The delegate is held
 * weakly and is told when the width or state may have changed.
 */
public class TextDrawableHelper {
    public interface TextDrawableDelegate
    {
        int[] getState();
        void onTextSizeChange();
        boolean onStateChange(int[] stateSet);
    }
    // width of the last measured text
    private float textWidth;
    // current text appearance
    private TextAppearance textAppearance;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // marks the text as needing a new measurement and notifies the delegate
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously changes nothing here; only a late arrival marks the
            // width stale and notifies.
            if (fontResolvedSynchronously) {
                return;
            }
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }
    };
    // whether the text width has to be measured again
    private boolean textWidthDirty = true;
    /**
     * Starts empty, so get() returns null until setDelegate() sets one.
     */
    private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

    public TextDrawableHelper(TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }

    private float calculateTextWidth(CharSequence text) {
        if (text == null) return 0f;
        return textPaint.measureText(text, 0, text.length());
    }

    public TextAppearance getTextAppearance() {
        return textAppearance;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public float getTextWidth(String text) {
        // The cache is not keyed by text: a different string gets the old width until
        // setTextWidthDirty(true) or a new appearance marks it stale.
        if (!textWidthDirty) return textWidth;
        textWidth = calculateTextWidth(text);
        textWidthDirty = false;
        return textWidth;
    }

    public void setDelegate(TextDrawableDelegate newDelegate) {
        delegate = new WeakReference<>(newDelegate);
    }

    public void setTextAppearance(TextAppearance appearance, Context context) {
        // Reference comparison, so passing the same appearance again does nothing.
        if (textAppearance != appearance) {
            textAppearance = appearance;
            if (appearance != null) {
                appearance.updateMeasureState(context, textPaint, fontCallback);

                TextDrawableDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    textPaint.drawableState = delegate.getState();
                }
                appearance.updateDrawState(context, textPaint, fontCallback);
                textWidthDirty = true;
            }

            // Runs for a null appearance too, though the stale flag is then left as it was.
            TextDrawableDelegate delegate = this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean needsMeasure) {
        this.textWidthDirty = needsMeasure;
    }
    public void updateTextPaintDrawState(Context context) {
        // Requires a non-null appearance set by setTextAppearance(), else this throws
        // NullPointerException.
        textAppearance.updateDrawState(context, textPaint, fontCallback);
    }
}
