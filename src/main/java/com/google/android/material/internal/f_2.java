package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Measures text with one paint and caches the width until it is marked stale. The delegate is held
 * weakly and is told when the width or state may have changed.
 */
public class f_2 {
    public interface b_2
    {
        int[] getState();
        void a();
        boolean onStateChange(int[] stateSet);
    }
    // width of the last measured text
    private float c;
    // current text appearance
    private TextAppearance f;
    private final TextPaint a = new TextPaint(1);
    // marks the text as needing a new measurement and notifies the delegate
    private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            f_2.this.d = true;
            b_2 delegate = (b_2) f_2.this.e.get();
            if (delegate != null) {
                delegate.a();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously changes nothing here; only a late arrival marks the
            // width stale and notifies.
            if (fontResolvedSynchronously) {
                return;
            }
            f_2.this.d = true;
            b_2 delegate = (b_2) f_2.this.e.get();
            if (delegate != null) {
                delegate.a();
            }
        }
    };
    // whether the text width has to be measured again
    private boolean d = true;
    /**
     * Starts empty, so get() returns null until g() sets a delegate.
     */
    private WeakReference<b_2> e = new WeakReference<>(null);

    public f_2(b_2 delegate) {
        g(delegate);
    }

    private float c(CharSequence text) {
        if (text == null) return 0f;
        return a.measureText(text, 0, text.length());
    }

    public TextAppearance d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    public float f(String text) {
        // The cache is not keyed by text: a different string gets the old width until i(true) or a
        // new appearance marks it stale.
        if (!d) return c;
        c = c(text);
        d = false;
        return c;
    }

    public void g(b_2 newDelegate) {
        e = new WeakReference<>(newDelegate);
    }

    public void h(TextAppearance appearance, Context context) {
        // Reference comparison, so passing the same appearance again does nothing.
        if (f != appearance) {
            f = appearance;
            if (appearance != null) {
                appearance.updateMeasureState(context, a, b);

                b_2 delegate = this.e.get();
                if (delegate != null) {
                    a.drawableState = delegate.getState();
                }
                appearance.updateDrawState(context, a, b);
                d = true;
            }

            // Runs for a null appearance too, though the stale flag is then left as it was.
            b_2 delegate = this.e.get();
            if (delegate != null) {
                delegate.a();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void i(boolean needsMeasure) {
        this.d = needsMeasure;
    }
    public void j(Context context) {
        // Requires a non-null appearance set by h(), else this throws NullPointerException.
        f.updateDrawState(context, a, b);
    }
}
