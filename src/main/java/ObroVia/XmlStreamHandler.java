/*
 * Tracks element depth to split a stream into its root open tag, each top-level child and the root
 * close tag. At each split, the raw text collected since the last one goes to the listener.
 * Without a listener, no text is kept and no depth is tracked.
 */
package ObroVia;

/**
 * Splits an XML stream into the stream header, the top-level elements and the stream end,
 * passing the collected text of each part to the listener.
 */
class XmlStreamHandler extends XmlHandlerBase {
  private StreamListener listener = null;
  private int depth = 0;
  private StringBuffer textBuffer = null;

  public XmlStreamHandler(StreamListener listener, Object ex) {
    super(null, ex);
    setValidating(false);

    this.listener = listener;

    if (listener != null) {
      textBuffer = new StringBuffer();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters(String value) throws CompressionException {
    if (value == null || value.length() == 0) {
      return;
    }

    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (textBuffer != null) {
        textBuffer.append(ch);
      }
      // textBuffer already holds this character when processPending runs, so any element event
      // raised there drains text ending at it.
      super.characters(ArrayUtil.substring(value, i, i + 1));
      super.processPending(); // handle each character separately
    }
  }

  @Override
  public void reset() {
    depth = 0;
    if (textBuffer != null) {
      textBuffer.setLength(0);
    }
    super.reset();
  }

  private String drainText() {
    String value = textBuffer.toString();
    textBuffer.setLength(0);

    return value;
  }

  /** {@inheritDoc} */
  @Override
  public void startElement(String uri, String localName, String name, boolean isCData) {
    if (listener != null) {
      // The root must be stream in the jabber streams namespace; a mismatch records error 603, but
      // streamStarted is still called.
      if (depth == 0) {
        if (!localName.equalsIgnoreCase("stream")
            || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
          String message =
              "XML data is invalid: expected \"stream\" open tag but found \"" + localName + "\".";
          setError(new CompressionException(603, message));
        }

        listener.streamStarted(drainText());
      }
      depth++;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void endElement(String uri, String localName, String name, boolean isCData) {
    if (listener != null) {
      depth--;
      if (depth == 0) {
        if (!localName.equalsIgnoreCase("stream")
            || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
          String message =
              "XML data is invalid: expected \"stream\" close tag but found \"" + localName + "\".";
          setError(new CompressionException(603, message));

          // In lenient mode, a close tag whose local name is the prefixed stream:stream is
          // accepted by clearing the error.
          if (lenient && localName.equalsIgnoreCase("stream:stream")) {
            setError((Exception) null);
          }
        }
        listener.streamEnded(drainText());
      } else if (depth == 1) {
        // Depth 1 after the decrement means a direct child of the root has closed.
        listener.elementCompleted(drainText());
      }
    }
  }
}
