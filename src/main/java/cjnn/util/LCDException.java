package cjnn.util;

/* Unchecked exception thrown by CJNN when a folder, file or setting is wrong.
 *
 */
public class LCDException extends RuntimeException {

  public LCDException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying exception as the cause, so its stack trace stays attached.
   */
  public LCDException(String message, Throwable cause) {
    super(message, cause);
  }
}
