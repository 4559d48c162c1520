package ObroVia;

/** The interface to use for objects that need to be explicitly released. */
public interface Releasable {
  /**
   * Declared to throw Exception, so callers must handle any failure while releasing.
   */
  void release() throws Exception;
}
