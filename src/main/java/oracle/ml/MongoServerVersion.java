package oracle.ml;

/**
 * A Mongo server version such as "4.4.0": one to three dot-separated numbers.
 */
public class MongoServerVersion {
  private final String version;

  /** @throws MongoSodaException unless the text is one to three dot-separated numbers */
  public MongoServerVersion(String version) throws MongoSodaException {
    if (version == null || !version.matches("\\d+(\\.\\d+){0,2}")) {
      throw new MongoSodaException("Invalid Mongo server version: " + version);
    }
    this.version = version;
  }

  @Override
  public String toString() { return version; }
}
