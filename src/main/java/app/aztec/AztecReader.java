package app.aztec;

import c2.c_2;
import c2.e_2;
import c2.f_2;
import c2.i_2;
import c2.k_2;
import c2.m_2;
import c2.n_2;
import c2.o_2;
import c2.p_2;

import java.util.List;
import java.util.Map;

public final class AztecReader implements k_2 {
  @Override
  public m_2 a(c_2 image, Map<e_2, ?> map) throws i_2, f_2 {
    f2.a_2 detector = new f2.a_2(image.a());
    o_2[] points = null;
    g2.e_2 decoderResult = null;
    // Errors of the first attempt take precedence over those of the retry
    i_2 firstError;
    f_2 secondError;
    try {
      // The first pass calls the detector with false. If detection or decoding throws, a second
      // pass runs with true.
      AztecDetectionResult detectionResult = detector.a(false);
      points = detectionResult.b();
      decoderResult = new e2.a_2().b(detectionResult);
      firstError = null;
      secondError = null;
    } catch (i_2 e) {
      firstError = e;
      secondError = null;
    } catch (f_2 e) {
      secondError = e;
      firstError = null;
    }
    // The retry runs only when the first pass left no decoder result. If the retry also fails, the
    // first pass's error is thrown.
    if (decoderResult == null) {
      try {
        AztecDetectionResult detectionResult = detector.a(true);
        points = detectionResult.b();
        decoderResult = new e2.a_2().b(detectionResult);
      } catch (i_2 | f_2 e) {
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
      p_2 callback = (p_2) map.get(e_2.NEED_RESULT_POINT_CALLBACK);
      if (callback != null) {
        // points is set here, because every path that produced decoderResult assigned points
        // first.
        for (o_2 point : points) {
          callback.a(point);
        }
      }
    }
    m_2 result = new m_2(decoderResult.g(), decoderResult.d(), points, c2.a_2.AZTEC);
    // Byte segments and error correction level are attached only when the decoder supplied them.
    List byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(n_2.BYTE_SEGMENTS, byteSegments);
    }
    String errorCorrectionLevel = decoderResult.b();
    if (errorCorrectionLevel != null) {
      result.h(n_2.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
    }
    return result;
  }

  @Override
  public void b() {
  }
}
