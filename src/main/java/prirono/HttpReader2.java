/*
 * Handles the read side of one accepted HTTP connection. stop() branches on the channel state: it
 * reads headers, drains and discards bytes, or closes when the client has closed. Once headers
 * parse, handleRequest cancels the writer, unregisters this reader from the channel, finds a
 * listener through the dispatcher or uses the fallback handler, and gives the channel to a new
 * DispatchedHttpRequest. run() only logs how the connection ended, using the writer's scheduled
 * state, and abort() re-registers the reader after a served request.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * <p>Reads the HTTP request headers of an accepted connection and hands
 * the request to the matching listener.
 */
public final class HttpReader2
  implements Runnable, Stoppable {

  final HttpDispatcher dispatcher;
  final prirono.syncexec2.OperationReadHttpHeaders channel;
  final ConfigElement address;
  /**
   * Scheduled by abort and cancelled by handleRequest; run reads its scheduled state to tell our
   * own close from a failed read.
   */
  final prirono.syncexec2.ScheduledTask writer;

  HttpReader2(HttpDispatcher dispatcher, prirono.syncexec2.OperationReadHttpHeaders channel) {
    this.dispatcher = dispatcher;
    this.channel = channel;

    address = channel.getRemoteComponent();
    writer = new prirono.syncexec2.ScheduledTask(channel);
  }


  @Override
  public void stop() {
    // State 0 waits for headers, 1 discards incoming bytes, and 2 means the client closed; any
    // other state is logged and the channel stopped.
    switch(channel.getState()) {
      case 0: {
        HttpRequestHeader header = (HttpRequestHeader)channel.readHeaders(false);
        if(header != null) {
          handleRequest(header);
        } else {
          // Headers not complete yet; get called again later
          channel.installReadHandler(this);
        }
        break;
      }
      case 1: {
        prirono.util.OctoBuffer buffer = new prirono.util.OctoBuffer();
        int count;
        // One buffer is reused and reset after each chunk; a count of 0 re-arms the read handler,
        // and a negative count re-enters stop so the switch runs on the channel's new state.
        while((count = channel.readAll(buffer)) > 0) {
          buffer.reset();
        }
        if(count == 0) {
          channel.installReadHandler(this);

        } else {
          stop();
        }

        break;
      }
      case 2: {
        if(HttpDispatcher.getServer(dispatcher).config.logEnabled) {
          Logger.logLevel(address + " --> " +
                          HttpDispatcher.getBaseAddress(dispatcher) +
                          ": Client closed persisting HTTP connection",
                          15, "socksys");
        }
        channel.removeCompletion(this);
        channel.requestStop();
        break;
      }
      default:
        Logger.logLevel("Strange state for httpReader: " + channel.getState(), 5, "socksys");
        channel.requestStop();
    }
  }


  @Override
  public void run() {
    if(writer.isScheduled()) {
      // This connection has served a request and is shut down 'from the
      // correct end'
      if(HttpDispatcher.getServer(dispatcher).config.logEnabled) {
        Logger.logLevel(address + " --> " +
                        HttpDispatcher.getBaseAddress(dispatcher) +
                        ": We closed persisting HTTP connection",
                        15, "socksys");
      }
    } else {
      if(HttpDispatcher.getServer(dispatcher).config.logBadClients) {
        Logger.logLevel(address + " --> " +
                        HttpDispatcher.getBaseAddress(dispatcher) +
                        ": Could not read HTTP request: " + channel.getStatusName(),
                        15, "socksys");
      }
    }
  }

  private void handleRequest(HttpRequestHeader header) {
    HttpDispatcher owner = null;

    // Cancels the writer and unregisters this reader as completion and read handler before the
    // request takes over the channel.
    writer.cancel();
    channel.removeCompletion(this);
    channel.removeReadHandler(this);
    HttpDispatcher current = dispatcher;
    // The dispatcher becomes the request's owner unless source property 0x0d is TRUE, in which
    // case owner stays null.
    if(channel.getSourceProperty(0x0d, null) != Boolean.TRUE) {
      owner = current;
    }

    // Filled by lookupHandler; both entries go to the request and into the log line.
    String[] matched = new String[2];

    RequestListener listener =
      HttpDispatcher.lookupHandler(dispatcher, header, matched);
    SyncTSComponent component;
    StatusListener handler = listener;
    if(handler != null) {
      component = listener.component;
      Logger.logLevel(address + " --> " +
                      HttpDispatcher.getBaseAddress(dispatcher) +
                      ": HTTP request (" + matched[0] + ", " + matched[1] + ")",
                      15, "socksys");
    } else {
      String path = header.getPath();
      // Only the first 40 characters of the path go into the log line.
      if(path.length() > 40) {
        path = path.substring(0, 40);
      }
      if(HttpDispatcher.getServer(dispatcher).config.logBadClients) {
        Logger.logLevel(address + " --> " +
                        HttpDispatcher.getBaseAddress(dispatcher) +
                        ":" + path + ": No listener for this URL",
                        15, "socksys");
      }
      // Without a listener, the fallback handler serves the request on the channel's own
      // component.
      handler = HttpDispatcher.getFallbackHandler();
      component = channel.component;
    }

    DispatchedHttpRequest request =
      new DispatchedHttpRequest(owner, header, matched[0], matched[1], component, handler);
    // A channel that closes after reading makes the request non-persistent.
    request.keepAlive = !channel.closeAfterRead;
    request.adoptTransport(channel);
  }


  /**
   * Schedules the writer with the given reason unless the channel closes
   * after reading, and re-registers this reader.
   */
  void abort(int reason) {
    if(!channel.closeAfterRead) {
      writer.schedule(reason);
    }
    // Restores both registrations that handleRequest removed, so this reader handles the
    // connection's next request or its close.
    channel.addCompletion(this);
    channel.installReadHandler(this);

  }
}
