/*
 * Error type whose constructors pass an optional message to ErrorBase.
 */
package ObroVia;

public class DescriptiveError extends ErrorBase {

  public DescriptiveError() {
    super();
  }

  public DescriptiveError(String message) {
    super(message);
  }
}
