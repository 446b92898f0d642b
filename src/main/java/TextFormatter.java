/*
 * Base for model text formats: subclasses turn a Molecule into text and read one from a stream,
 * using static fixed-width helpers that share one buffer, cleared at each call.
 */
import java.io.InputStream;

abstract class TextFormatter {

  private final static StringBuffer buf = new StringBuffer(10);

  protected final static String padRight(int w, String x) {
    buf.setLength(0);
    // Pads with at most four spaces, so x's length must lie between w-4 and w; w=3 and x="C" take
    // substring(2), giving "C  ".
    return buf.append(x).append("    ".substring(4 - w + x.length()))
        .toString();
  }

  protected final static String padLeft(int w, int x) {
    buf.setLength(0);
    return buf.append("    ".substring(4 - w
        + String.valueOf(x).length())).append(x).toString();
  }

  protected final static String formatFloat(int nDigits, float val) {
    float absVal = val >= 0 ? val : -val;
    int whole = (int) absVal;
    // Fraction digits are truncated, not rounded.
    int fract = (int) (Math.pow(10, nDigits) * (absVal - whole));
    buf.setLength(0);
    buf.append("000").append(fract);
    String strfract = buf.toString();
    strfract = strfract.substring(strfract.length() - nDigits);
    buf.setLength(0);
    // the sign is taken from the original value, not the absolute one
    buf.append(val >= 0 ? "    " : "   -").append(whole).append('.')
        .append(strfract);
    String strf = buf.toString();
    // Keeps 2*nDigits+2 characters: nDigits=3, val=-1.5 gives whole 1, fract 500, "   -1.500", cut
    // to "  -1.500".
    strf = strf.substring(strf.length() - (2 * nDigits + 2));
    return strf;
  }

  protected abstract String toText(Molecule model);

  protected abstract Molecule readModel(InputStream is)
      throws Exception;
}
