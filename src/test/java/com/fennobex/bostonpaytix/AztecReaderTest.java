/*
 * Tests AztecReader on synthetic camera frames. Each frame is an NV21 buffer, white, with an Aztec
 * symbol drawn by ZXing's AztecWriter. The tests cover a plain decode with its reported points, a
 * horizontally mirrored frame and a blank frame.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.aztec.AztecReader;

public class AztecReaderTest {

    /** An NV21 frame, white, with an Aztec symbol of text (none for null) scaled to half its size. */
    static byte[] frame(String text, int w, int h) {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter
        // resolution, so the buffer holds w*h*3/2 bytes; 200x160 gives 32000 + 16000 = 48000.
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 255);
        // A chroma value of 128 is neutral, so the frame carries no colour.
        Arrays.fill(f, w * h, f.length, (byte) 128);
        if (text == null) return f;
        BitMatrix m = new AztecWriter().encode(text, BarcodeFormat.AZTEC, 0, 0);
        // s is the whole number of pixels per module that fits in half the shorter side. If n were
        // 15 in a 200x160 frame, s = 80/15 = 5, the symbol is 75 px wide, left = 62 and top = 42.
        // If n exceeded 80, s would be 0 and nothing would be drawn.
        int n = m.getWidth(), s = Math.min(w, h) / 2 / n, left = (w - n * s) / 2, top = (h - n * s) / 2;
        for (int y = 0; y < n * s; y++)
            for (int x = 0; x < n * s; x++)
                if (m.get(x / s, y / s)) f[(top + y) * w + left + x] = 0;
        return f;
    }

    /**
     * mirror is passed as the source's reverseHorizontal flag, so the reader sees the frame
     * flipped left to right.
     */
    private static Result decode(String text, boolean mirror, List<ResultPoint> points) throws Exception {
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(frame(text, 200, 160), 200, 160, 0, 0, 200, 160, mirror)));
        return new AztecReader().decode(image, Collections.singletonMap(
                DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) points::add));
    }

    @Test
    public void decodesSymbolAndReportsItsPoints() throws Exception {
        List<ResultPoint> points = new ArrayList<>();
        Result result = decode("123456789", false, points);
        assertEquals("123456789", result.getText());
        // The callback must be called once for each point the result reports, and in the same
        // order, which gives four points here.
        assertEquals(4, points.size());
        assertArrayEquals(result.getResultPoints(), points.toArray());
    }

    @Test
    public void mirroredSymbolDecodesOnRetryAndBlankImageIsNotFound() throws Exception {
        assertEquals("5551234567", decode("5551234567", true, new ArrayList<>()).getText());
        try {
            // A blank frame has to throw NotFoundException; returning any result reaches fail().
            decode(null, false, new ArrayList<>());
            fail();
        } catch (NotFoundException expected) {
        }
    }
}
