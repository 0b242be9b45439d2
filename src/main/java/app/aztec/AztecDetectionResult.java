package app.aztec;

import c2.o_2;

import g2.g_2;

/**
 * Detection result that also carries the symbol's compact flag, data block count and layer count
 * for the decoder.
 */
public final class AztecDetectionResult extends g_2 {
  private final boolean compact;
  private final int dataBlocks;
  private final int layers;

  public AztecDetectionResult(g2.b_2 matrix, o_2[] points, boolean compact, int dataBlocks, int layers) {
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
