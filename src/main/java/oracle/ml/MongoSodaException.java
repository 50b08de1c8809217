package oracle.ml;

/**
 * Checked exception for invalid settings and failed requests.
 */
public class MongoSodaException extends Exception {
  /** @param message What went wrong */
  public MongoSodaException(String message) {
    // The message is the exception's only detail; no cause is kept.
    super(message);
  }
}
