/*
 * Carries the result of locating an Aztec symbol: the sampled bit matrix and corner points held by
 * the ZXing DetectorResult base, plus whether the symbol is compact and its data block and layer
 * counts, all fixed at construction.
 */
package app.aztec;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

public final class AztecDetectionResult extends DetectorResult {
  private final boolean compact;
  private final int dataBlocks;
  private final int layers;

  public AztecDetectionResult(BitMatrix matrix, ResultPoint[] points, boolean compact, int dataBlocks, int layers) {
    super(matrix, points);
    this.compact = compact;
    this.dataBlocks = dataBlocks;
    this.layers = layers;
  }

  public int getDataBlocks() {
    return this.dataBlocks;
  }

  public int getLayers() {
    return this.layers;
  }

  public boolean isCompact() {
    return this.compact;
  }
}
