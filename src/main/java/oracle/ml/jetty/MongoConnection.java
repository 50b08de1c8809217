/*
 * Reads Mongo wire messages from one client and writes each reply before reading further.
 * initTenant binds the tenant that answers, and handshakeSucceeded calls it with the TLS server
 * name. Without a bound tenant, the first complete message closes the connection and the close is
 * logged INVALID. onFillable gathers bytes in a growable little-endian buffer and cuts whole
 * messages out by their length prefix; reply parses an OP_MSG or OP_QUERY, has the tenant execute
 * its command and waits until the answer is written. The active flag marks a message being read or
 * answered, so idle expiry leaves such a connection open.
 */
package oracle.ml.jetty;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;

/**
 * A client connection speaking the Mongo wire protocol, answered by its tenant.
 */
public class MongoConnection extends AbstractConnection implements SslHandshakeListener {
  protected final static Logger LOG = Logger.getLogger(MongoConnection.class.getName());

  /**
   * Every message begins with four little-endian ints: total length, request id, responseTo and
   * opCode.
   */
  private final static int HEADER_LENGTH = 16;
  private final static int OP_REPLY = 1;
  private final static int OP_QUERY = 2004;
  private final static int OP_MSG = 2013;
  private final static AtomicInteger REQUEST_IDS = new AtomicInteger();

  private final MongoConnectionFactory factory;
  private final String remoteAddress;
  private final int remotePort;
  /**
   * Set only when the tenant admitted this connection; onClose uses it to choose between
   * uncounting and an INVALID log entry.
   */
  private volatile MongoSharedServices tenant;
  private volatile boolean active;
  private String host;
  private int port;
  private ByteBuffer input = BufferUtil.allocate(16384);

  public MongoConnection(Connector connector, EndPoint endPoint, Executor executor,
                         MongoConnectionFactory factory) {
    super(endPoint, executor);
    this.factory = factory;
    this.remoteAddress = getRemoteAddress(endPoint);
    this.remotePort = getRemotePort(endPoint);
  }

  /** Binds the connection to the tenant, if there is one and it accepts another connection. */
  public void initTenant(MongoSharedServices tenant, String host, int port) {
    this.host = host;
    this.port = port;
    if (tenant != null && tenant.openConnection()) {
      this.tenant = tenant;
    }
  }

  /** With SNI, the tenant is the requested server name. */
  @Override
  public void handshakeSucceeded(Event event) {
    List<SNIServerName> names = ((ExtendedSSLSession) event.getSSLEngine().getSession()).getRequestedServerNames();
    String name = names.isEmpty() ? null : ((SNIHostName) names.get(0)).getAsciiName();
    initTenant(factory.getTenants().getMongoTenant(name), name, -1);
  }

  /** @return true from the first byte of a message until its reply is written */
  public boolean isActive() { return active; }

  /** In the middle of a message, not idle: a graceful stop waits for it. */
  @Override
  public boolean onIdleExpired(TimeoutException timeout) {
    // Returning false keeps the connection open while a message is pending.
    return !active;
  }

  @Override
  public void onOpen() {
    super.onOpen();
    fillInterested();
  }

  @Override
  public void onFillable() {
    try {
      while (true) {
        // Set on every pass because a newly allocated larger buffer starts big-endian.
        input.order(ByteOrder.LITTLE_ENDIAN);
        if (input.remaining() >= 4) {
          // Peeks the length without consuming it; the length includes the 16-byte header.
          int length = input.getInt(input.position());
          if (input.remaining() >= length) {
            // Example: with 100 bytes held and a 60-byte message first, the slice takes 60 bytes
            // and 40 remain for the next pass.
            ByteBuffer message = input.slice(input.position(), length).order(ByteOrder.LITTLE_ENDIAN);
            input.position(input.position() + length);
            if (!reply(message)) {
              close();
              return;
            }
            active = input.hasRemaining();
            continue;
          }
          // Example: a 20000-byte message arriving into the 16384-byte buffer moves its bytes so
          // far into a 20000-byte buffer, so the whole message fits.
          if (length > input.capacity()) {
            ByteBuffer larger = BufferUtil.allocate(length);
            BufferUtil.append(larger, input);
            input = larger;
          }
        }
        // Moves unread bytes to the front so fill appends after them.
        BufferUtil.compact(input);
        int filled = getEndPoint().fill(input);
        if (filled < 0) {
          close();
          return;
        }
        if (filled == 0) {
          fillInterested();
          return;
        }
        // New bytes arrived, so a graceful stop must wait for their reply.
        active = true;
      }
    } catch (Throwable t) {
      LOG.fine(MongoServer.renderException(t));
      close();
    }
  }

  /** @return false without a tenant or for another kind of message */
  private boolean reply(ByteBuffer message) throws Exception {
    int opCode = message.getInt(12);
    if (tenant == null || (opCode != OP_MSG && opCode != OP_QUERY)) {
      return false;
    }
    ByteBuffer reply;
    if (opCode == OP_MSG) {
      // flagBits, then the kind-0 section with the command
      ByteBuffer document = execute(message, HEADER_LENGTH + 5);
      // Body: zero flagBits, kind byte 0, then the document, hence 5 plus its length.
      reply = header(message, OP_MSG, 5 + document.remaining()).putInt(0).put((byte) 0).put(document);
    } else {
      // flags, collection name, numberToSkip, numberToReturn, then the query
      int position = HEADER_LENGTH + 4;
      // Skips the NUL-terminated collection name; the 8 bytes after it are numberToSkip and
      // numberToReturn.
      while (message.get(position++) != 0) { }
      ByteBuffer document = execute(message, position + 8);
      // The 20 bytes before the document are responseFlags, an 8-byte cursorId, startingFrom and
      // numberReturned, here 1.
      reply = header(message, OP_REPLY, 20 + document.remaining())
              .putInt(0).putLong(0).putInt(0).putInt(1).put(document);
    }
    Callback.Completable written = new Callback.Completable();
    getEndPoint().write(written, reply.flip());
    // Blocking here keeps replies in request order and keeps active set until this reply is out.
    written.get();
    return true;
  }

  private ByteBuffer execute(ByteBuffer message, int offset) {
    // A BSON document starts with its own int32 length, which sizes the copy.
    byte[] bytes = new byte[message.getInt(offset)];
    message.get(offset, bytes);
    BsonDocument result = tenant.execute(new RawBsonDocument(bytes));
    return new RawBsonDocument(result, new BsonDocumentCodec()).getByteBuffer().asNIO();
  }

  private static ByteBuffer header(ByteBuffer request, int opCode, int bodyLength) {
    ByteBuffer reply = ByteBuffer.allocate(HEADER_LENGTH + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
    // responseTo repeats the request id at offset 4, so the client can match the reply.
    return reply.putInt(reply.capacity()).putInt(REQUEST_IDS.incrementAndGet()).putInt(request.getInt(4)).putInt(opCode);
  }

  @Override
  public void onClose(Throwable cause) {
    super.onClose(cause);
    if (tenant != null) {
      tenant.closeConnection(host, remoteAddress, remotePort);
    } else {
      factory.getAccessLog().close(host, remoteAddress, remotePort, null,
              MongoAccessLog.CloseReason.INVALID, "no tenant");
    }
  }

  /** @return The remote address of the end point */
  public static String getRemoteAddress(EndPoint endPoint) {
    SocketAddress address = endPoint.getRemoteSocketAddress();
    return address instanceof InetSocketAddress
            ? ((InetSocketAddress) address).getAddress().getHostAddress() : String.valueOf(address);
  }

  /** @return The remote port of the end point, or -1 */
  public static int getRemotePort(EndPoint endPoint) {
    SocketAddress address = endPoint.getRemoteSocketAddress();
    return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getPort() : -1;
  }

  /** @return The MongoConnection of the end point, or of its SslConnection, else null */
  public static MongoConnection unwrapConnection(EndPoint endPoint) {
    Connection connection = endPoint.getConnection();
    if (connection instanceof SslConnection) {
      // Behind TLS the end point carries the SslConnection, and the MongoConnection sits on its
      // decrypted end point.
      connection = ((SslConnection) connection).getSslEndPoint().getConnection();
    }
    return connection instanceof MongoConnection ? (MongoConnection) connection : null;
  }
}
