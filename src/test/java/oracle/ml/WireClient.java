package oracle.ml;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * Test helper: a client's Mongo wire messages, and the records of a log.
 */
public class WireClient {
  /**
   * Keeps strong references, because java.util.logging holds loggers weakly and a collected logger
   * would lose its handler.
   */
  private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

  /** @return An OP_MSG (2013) or OP_QUERY (2004) message with the command */
  public static byte[] message(int opCode, String command) {
    ByteBuffer body = new RawBsonDocument(BsonDocument.parse("{" + command + ": 1, $db: 'admin'}"),
            new BsonDocumentCodec()).getByteBuffer().asNIO();
    // OP_MSG: 16 header + 4 flagBits + 1 kind = 21. OP_QUERY: 16 + 4 flags + 11 for "admin.$cmd\0"
    // + 8 skip and return = 39.
    int length = body.remaining() + (opCode == 2013 ? 21 : 39);
    // requestID 7, responseTo 0, then the opCode; the last int is flagBits or the OP_QUERY flags.
    ByteBuffer message = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(length).putInt(7).putInt(0).putInt(opCode).putInt(0);
    // Little-endian, -1L << 32 writes numberToSkip 0 and then numberToReturn -1.
    return (opCode == 2013 ? message.put((byte) 0) : message.put("admin.$cmd\0".getBytes()).putLong(-1L << 32))
            .put(body).array();
  }

  /** @return The reply to an OP_MSG command, or null when the server closed */
  public static BsonDocument command(Socket socket, String command) throws IOException {
    socket.getOutputStream().write(message(2013, command));
    return read(socket);
  }

  /** @return The reply, or null when the server closed */
  public static BsonDocument read(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    byte[] message = new byte[16];
    // Reads the first byte alone, so a close before any reply returns null instead of throwing.
    if (in.read(message, 0, 1) < 0) {
      return null;
    }
    in.readFully(message, 1, 15);
    ByteBuffer header = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    message = new byte[header.getInt(0)];
    // The header bytes are not copied into the new array, but the offset below skips them.
    in.readFully(message, 16, message.length - 16);
    // The document starts at 36 in OP_REPLY (16 + 20) and at 21 in OP_MSG (16 + 4 + 1).
    int offset = header.getInt(12) == 1 ? 36 : 21;
    return new RawBsonDocument(message, offset, message.length - offset);
  }

  /** @return The records of the named logger, at every level, from now on */
  public static BlockingQueue<LogRecord> records(String logger) {
    BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
    Logger log = Logger.getLogger(logger);
    LOGGERS.add(log);
    // Level.ALL, so FINE records are captured too.
    log.setLevel(Level.ALL);
    log.addHandler(new Handler() {
      public void publish(LogRecord record) { records.add(record); }
      public void flush() { }
      public void close() { }
    });
    return records;
  }

  /** @return The first message that starts with the text, within 5 seconds, or null */
  public static String line(BlockingQueue<LogRecord> records, String text) throws InterruptedException {
    LogRecord record;
    // Each poll waits up to 5 seconds, so every unrelated record restarts the wait.
    while ((record = records.poll(5, TimeUnit.SECONDS)) != null) {
      if (record.getMessage().startsWith(text)) {
        return record.getMessage();
      }
    }
    return null;
  }
}
