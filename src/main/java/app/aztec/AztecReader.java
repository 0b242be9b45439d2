/*
 * Decodes an Aztec symbol from a binary bitmap with ZXing's detector and decoder. It first tries a
 * normal detection, and if that throws, it retries with the detector's mirror flag set. When both
 * attempts fail, the first attempt's exception is rethrown. On success, the corner points go to an
 * optional callback hint, and any byte segments and error-correction level are copied into the
 * result metadata.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // With null hints, no point callback is looked up or notified.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> map) throws NotFoundException, FormatException {
    Detector detector = new Detector(image.getBlackMatrix());
    ResultPoint[] points = null;
    DecoderResult decoderResult = null;
    // Errors of the first attempt take precedence over those of the retry
    NotFoundException firstError;
    FormatException secondError;
    try {
      AztecDetectorResult detectionResult = detector.detect(false);
      points = detectionResult.getPoints();
      decoderResult = new Decoder().decode(detectionResult);
      firstError = null;
      secondError = null;
    } catch (NotFoundException e) {
      firstError = e;
      secondError = null;
    } catch (FormatException e) {
      secondError = e;
      firstError = null;
    }
    // A null result here means the first attempt threw before decoding finished.
    if (decoderResult == null) {
      try {
        // Passing true asks the ZXing detector to look for a mirrored symbol.
        AztecDetectorResult detectionResult = detector.detect(true);
        points = detectionResult.getPoints();
        decoderResult = new Decoder().decode(detectionResult);
      } catch (NotFoundException | FormatException e) {
        // The first attempt's error is rethrown in place of the retry's, whichever of the two
        // exception types it was.
        if (firstError != null) {
          throw firstError;
        }
        if (secondError != null) {
          throw secondError;
        }
        throw e;
      }
    }
    if (map != null) {
      // The hint value is cast directly, so it must be a ResultPointCallback.
      ResultPointCallback callback = (ResultPointCallback) map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (callback != null) {
        // Points are reported only after a successful decode, from whichever attempt produced it.
        for (ResultPoint point : points) {
          callback.foundPossibleResultPoint(point);
        }
      }
    }
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.AZTEC);
    // The metadata entries are added only when the decoder supplied them.
    List byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String errorCorrectionLevel = decoderResult.getECLevel();
    if (errorCorrectionLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
    }
    return result;
  }

  @Override
  public void reset() {
  }
}
