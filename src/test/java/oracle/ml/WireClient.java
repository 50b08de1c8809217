package oracle.ml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * Test helper: Mongo wire messages as a client writes and reads them, and the lines of a log.
 */
public class WireClient {
  /** Loggers with a test handler, held so that they are not collected */
  private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

  /** @return An OP_MSG (opCode 2013) or OP_QUERY (opCode 2004) message with the command */
  public static byte[] message(int opCode, String command) {
    BsonDocument document = new BsonDocument(command, new BsonInt32(1)).append("$db", new BsonString("admin"));
    ByteBuffer body = new RawBsonDocument(document, new BsonDocumentCodec()).getByteBuffer().asNIO();
    byte[] collection = "admin.$cmd\0".getBytes();
    int length = 16 + (opCode == 2013 ? 5 : 12 + collection.length) + body.remaining();
    ByteBuffer message = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    message.putInt(length).putInt(7).putInt(0).putInt(opCode).putInt(0);
    if (opCode == 2013) {
      message.put((byte) 0);
    } else {
      message.put(collection).putInt(0).putInt(-1);
    }
    return message.put(body).array();
  }

  /** @return The reply's document, or null when the server closed the connection */
  public static BsonDocument read(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    byte[] header = new byte[16];
    if (in.read(header, 0, 1) < 0) {
      return null;
    }
    in.readFully(header, 1, 15);
    ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
    byte[] body = new byte[head.getInt(0) - 16];
    in.readFully(body);
    return new RawBsonDocument(body, head.getInt(12) == 1 ? 20 : 5, body.length - (head.getInt(12) == 1 ? 20 : 5));
  }

  /** Sends one OP_MSG command. @return its reply */
  public static BsonDocument command(Socket socket, String command) throws IOException {
    socket.getOutputStream().write(message(2013, command));
    return read(socket.getInputStream());
  }

  /** @return The log records of the named logger, from now on, at every level */
  public static BlockingQueue<LogRecord> records(String logger) {
    BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
    Logger log = Logger.getLogger(logger);
    LOGGERS.add(log);
    log.setLevel(Level.ALL);
    log.addHandler(new Handler() {
      public void publish(LogRecord record) { records.add(record); }
      public void flush() { }
      public void close() { }
    });
    return records;
  }

  /** @return The first access log line that contains the text, within 5 seconds, or null */
  public static String line(BlockingQueue<LogRecord> records, String text) throws InterruptedException {
    LogRecord record;
    while ((record = records.poll(5, TimeUnit.SECONDS)) != null) {
      if (record.getMessage().contains(text)) {
        return record.getMessage();
      }
    }
    return null;
  }
}
