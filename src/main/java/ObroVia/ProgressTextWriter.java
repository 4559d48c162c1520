/*
 * Writer subclass that exposes progress and a merge flag as properties through readProperty and
 * keeps the name and value in encoded form. It closes any active reader when the input or the
 * value changes, and write forwards a copied slice of the caller's bytes.
 */
package ObroVia;

import java.io.InputStream;
import java.util.Arrays;

public class ProgressTextWriter extends WriterBase implements ProgressWritable {
  private int position = 0;
  private boolean closed = false;

  private boolean mergeExtractedData = false;

  private String encodedName = "";
  private String encodedValue = "";

  private InputStream source = null;
  private StreamReader activeReader = null;

  private byte[] scratch = ProgressTextWriter.DEFAULT_BYTES;
  private int bufferOffset = 0;

  public ProgressTextWriter(Object owner, Object target) {
    super(target);
    if (owner instanceof ProgressOwner) {
      this.owner = (ProgressOwner) owner;
    }
  }

  public void setOffset(int offset) {
    bufferOffset = offset;
    return;
  }

  @Override
  protected String readProperty(AttributeParser parser) throws CompressionException {
    // A read returns the value as text, and a write stores parser.getValue() and returns an empty
    // string.
    if (parser.isNamed("writetoprogressevent")) {
      if (parser.isRead()) {
        return "" + getProgress();
      }
      setProgressValue(parser.getValue());
      return "";
    }
    if (parser.isNamed("MergeExtractedData")) {
      if (parser.isRead()) {
        return "" + mergeExtractedData;
      }
      mergeExtractedData = parser.getValue();
      return "";
    }
    return super.readProperty(parser);
  }

  public void setName(String s) throws CompressionException {
    // While state is 2, renaming is reported as error 125 through fail.
    if (state == 2) {
      fail(125, "Component is busy.");
    }
    encodedName = encode(s);
    return;
  }

  @Override
  public void setValue(String s) throws CompressionException {
    super.setValue(s);
    closeReader();
    return;
  }

  @Override
  public void setInput(InputStream r) {
    input = r;
    closeReader();
    return;
  }

  public void setEncodedValue(String s) throws CompressionException {
    encodedValue = encode(s);
    // The suffix is added only to a non-empty value that doesn't end in / or \: "dir" gets it, and
    // "dir/" does not.
    if (!s.equals("") && !endsWithSeparator(s)) {
      encodedValue += suffix;
    }
    return;
  }

  @Override
  protected void closeReader() {
    if (activeReader != null) {
      try {
        activeReader.close();
      } catch (Exception e) {
        throw new CompressionException(e);
      } finally {
        // The field is cleared even when close fails, so a failing reader is not closed twice.
        activeReader = null;
      }
    }
    return;
  }

  @Override
  public void write(byte[] buf, int start, int len) {
    // Arrays.copyOfRange pads with zeros when start + len passes the end of buf, and throws when
    // start lies beyond it.
    copyBytes(Arrays.copyOfRange(buf, start, start + len), len, buffer, bufferLength);

    return;
  }

  private boolean endsWithSeparator(String s) {
    if (s.length() == 0) {
      return false;
    }
    char charAt = s.charAt(s.length() - 1);
    return charAt == '/' || charAt == '\\';
  }
}
