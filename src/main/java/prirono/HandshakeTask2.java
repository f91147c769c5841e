/*
 * Finishes the client side of an HTTP stream handshake once the response session has run. The body
 * of a 200 reply is read as a UTF peer id, optionally followed by a char protocol version. A
 * non-empty id with version 1 or 2 becomes an HttpStreamSocket that is handed to the connection.
 * Every other reply is logged and fails the connection with code 40104, and a response that is not
 * done is reported as a failure instead.
 */
package prirono;

import prirono.syncexec2.StatusFactory;
import prirono.util.BufferEmptyException;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.DataReader;
import prirono.util.TaskFactory;

public class HandshakeTask2 implements Runnable {
  
  private String peerId;
  
  final HttpStreamProtocol outer;
  private final Connection2 connection;
  private final AbstractSession response;
  
  
  @Override
  public void run() 
  {
    // Registered before any outcome is decided, so the stop task for the response is attached to
    // the connection on every path below.
    connection.addCompletion(TaskFactory.createRegistryStopTask(response)); 
    if(response.isDone()) 
    {
      HttpResponseHeader rpHdr = response.getValidatedState();
      if(rpHdr.getStatusCode() == 200) 
      {
        DataReader r = rpHdr.getBodyStream();
        // A body holding only the id implies version 1.
        int protocolVersion = 1;
        try { 
          peerId = r.readUTF();
          if(!r.atEnd()) {
            protocolVersion = r.readChar();
          }
        } catch(BufferEmptyException aBee) {
          Logger.logFull(aBee, 
                  "SocketAddressHttpStream handshake error: " +
                  "received unexpected response entity:\n" +
                  rpHdr.getBodyText().substring(0, Math.min(256, rpHdr.getBodyText().length())), 
                  10, "httpstream");
          connection.fail(40104);
          return;
        }
        
        if(peerId != null && peerId.length() != 0) {
          if(protocolVersion >= 1 && protocolVersion <= 2) {
            long specifiedId = 0;
            // Only version 2 carries a numeric id inside peerId; with version 1 specifiedId stays
            // 0.
            if(protocolVersion == 2) {
              try {
                specifiedId = ConfigParser.parseLong(peerId);
              } catch(ChainedException ce) {
                Logger.logLevel(
                        "Handshake was completed for " + outer + " but the ID received is not legal.", 
                        10, "httpstream");
                connection.fail(40104);
                return;
              }
            }
            // Keeps the low 32 bits, so 0x100000005 gives 5.
            int convId = (int)(specifiedId & 0xffffffffL);
            // Copies the transport address with the peer id appended to its path, so path /s and
            // id abc give /s/abc; parent, host and nodelay mode are kept.
            HttpAddress ra = new HttpAddress(
                    outer.transport.parent,
                    outer.transport.path + "/" + peerId,
                    outer.transport.host,
                    outer.transport.nodelayMode);
            HttpStreamSocket protocolEngine 
              = new HttpStreamSocket(ResponseBodyStream.getSource((ResponseBodyStream) response), 
                      outer, ra, protocolVersion, convId);
            connection.handleResult(protocolEngine);
          } else {
            Logger.logLevel(
                    "Found no common protocol version. Received: " + protocolVersion + ". We are: 2",
                    10, "httpstream");
            connection.fail(40104);
            return;
          }
        } else {
          Logger.logLevel(
                  "Handshake was completed for " + outer + " but the ID received is not legal.", 
                  10, "httpstream");
          connection.fail(40104);
          return;
        }
      } else {
        Logger.logLevel(
                "Error in SocketAddressHttp11Stream handshake: " + 
                "Client received response " + rpHdr, 
                10, "httpstream");
        connection.fail(40104);
      }
    } else {
      // Reached when the response is not done by the time this task runs; the connection reports
      // it under the httprequest tag.
      connection.reportFailure(response, "httprequest");
    }              
  }
  
  HandshakeTask2(HttpStreamProtocol aOuter,
          Connection2 aConnection,
          AbstractSession aResponse) 
  {
    outer = aOuter;
    connection = aConnection;
    response = aResponse;
  }
}
