/*
 * Drives one HTTP request to one address on behalf of an HttpRequestOperation. onInit sets the
 * connect deadline, records the start time and wires itself into the request as session, handler
 * and completion before starting it. The response header arrives through matches, which asks the
 * owner to parse it. It then either keeps reading the body under the read timeout or ends the
 * attempt. run handles the request's completion in a similar way. The elapsed time for this
 * address is recorded at most once on a usable reply, and onPrepare may record -1 instead.
 */
package prirono.syncexec2;

import prirono.AbstractSession;
import prirono.Acceptor;
import prirono.ConnectionOptions;
import prirono.HttpResponseHeader;
import prirono.HttpAddress;
import prirono.Logger;
import prirono.NetContext;
import prirono.PacketFilter;
import prirono.ResponseBodyStream;
import prirono.StreamingBase;

/**
 * One attempt at getting a reply for an HTTP request operation from a single address.
 */
public final class ReplyHandler extends Attempt implements PacketFilter, Acceptor, Runnable {

  /**
   * The time the request was started at, or 0 once the elapsed time has been recorded.
   */
  int startTime;
  final HttpRequestOperation owner;
  final AbstractSession request;
  /**
   * Position of this address in owner.addresses, used for both the elapsed time and the -1 marker.
   */
  final int index2;
  private boolean replyLogged;

  /**
   * startTime doubles as the not-yet-recorded flag, so calls from both matches and run record at
   * most once. Both sides are truncated to int, so the difference stays right across wraparound as
   * long as the interval fits in an int.
   */
  private void recordElapsed() {
    if (startTime != 0) {
      owner.addresses.hookRange(index2, (int) component.currentTimeMillis() - startTime);
      startTime = 0;
    }
  }

  @Override
  public boolean matches(HttpResponseHeader response) {
    boolean matched = false;
    registerTask((Operation) request);
    logReply(response);
    int status = owner.parseResponse(request, response);
    // With 40001 the header is good and a body follows: the attempt stays open, the request is
    // attached as a child again and the read timeout takes over. 40021 stops the request and
    // reports success as 40001. 40036 reports the response but ends with 40036 itself, which
    // onPrepare excludes from the -1 marker.
    switch (status) {
      case 40001:
        recordElapsed();
        addChildTask(request);
        updateDeadline(true);
        matched = true;
        break;
      case 40021:
        recordElapsed();
        request.requestStop();
        owner.onGoodResponse(response, this);
        status = 40001;
        break;
      case 40036:
        recordElapsed();
        owner.onGoodResponse(response, this);
        break;
      // Any other code stops the request and ends this attempt with that code.
      default:
        Logger.logObject("Bad response header from " + request.getName() + ": " + StatusMessages.describe(status), 12, owner.name2);
        request.requestStop();
        break;
    }
    // Only a 40001 header keeps the attempt alive; every other case shuts this down with the final
    // status.
    if (!matched) {
      shutdownWithCode(status);
    }
    return matched;
  }

  @Override
  public void run() {
    // Nothing is done once this has shut down.
    if (!isShutdown()) {
      // A request that finished without being done hands its status over to this attempt.
      if (!request.isDone()) {
        Logger.logObject("Failed getting reply from " + request.getName() + ": " + request.getStatusName(), 12, owner.name2);
        takeOverStatus(request, "loader");
      } else {
        final HttpResponseHeader response = request.getValidatedState();
        logReply(response);
        final int result = owner.parseResponse(request, response);
        // Here 40001 and 40021 both count as a good full response and end with 40001; unlike in
        // matches, 40036 falls into the bad-response branch.
        switch (result) {
          case 40001:
          case 40021:
            recordElapsed();
            owner.onGoodResponse(response, this);
            shutdownWithCode(40001);
            break;
          default:
            Logger.logObject("Bad response from " + request.getName() + ": " + StatusMessages.describe(result), 12, owner.name2);
            shutdownWithCode(result);
            break;
        }
      }
    }
  }

  /**
   * replyLogged keeps matches and run from logging the same status line twice.
   */
  private void logReply(final HttpResponseHeader response) {
    if (!replyLogged) {
      Logger.logObject(request.getName() + " replied " + response.getStatusLine(), 15, owner.name2);
      replyLogged = true;
    }
  }

  @Override
  protected void onInit() {
    // The connect-phase deadline is set before the start time is taken and before the request is
    // started.
    updateDeadline(false);
    startTime = (int) component.currentTimeMillis();
    Logger.logObject(owner + ": Trying " + request.getName(), 15, owner.name2);
    // A zero sequence leaves the request's own maxSize unchanged.
    if (owner.sequence != 0) {
      request.maxSize = owner.sequence;
    }
    request.priority = owner;
    request.ioSession = this;
    request.handler = this;
    // Added as a completion before start so run sees the request's outcome.
    request.addCompletion((Runnable) this);
    request.start();
  }

  ReplyHandler(HttpRequestOperation owner, ConnectionOptions options, HttpAddress target, int index) {
    super(owner);
    this.owner = owner;
    index2 = index;
    final NetContext netContext = component.getClockTimer();
    final StreamingBase streamingBase = owner.findAddress(options, target);
    // A stream the owner finds for these options is reused through a ResponseBodyStream; otherwise
    // a new session is opened with the clock context. Either way the request is attached as a
    // child task.
    if (streamingBase != null) {
      request = new ResponseBodyStream(streamingBase);
    } else {
      request = target.openSession(netContext, options, owner.target);
    }
    addChildTask(request);
  }

  /**
   * Called with the amount of data received; once data arrives the read timeout applies.
   */
  @Override
  public void accept(int offset) {
    // A zero offset does not count as data, so the connect deadline stays in force.
    if (offset != 0) {
      updateDeadline(true);
    }
    // The amount is also passed to the owner's address acceptor when one is set.
    if (owner.address != null) {
      owner.address.accept(offset);
    }
  }

  /**
   * Set the updateDeadline timer.
   */
  private void updateDeadline(final boolean reading) {
    // The connect phase uses connectTimeout for a started request, else timeout, plus an overall limit
    // of timeout from now. The read phase has no overall limit.
    if (!reading) {
      if (request.isStarted()) {
        scheduleRestart(owner.connectTimeout);
      } else {
        scheduleRestart(owner.timeout);
      }
      maxTime = component.currentTimeMillis() + owner.timeout;
    } else {
      scheduleRestart(owner.readTimeout);
      // Lifting the overall limit means steady data can keep the attempt alive for as long as each
      // gap stays under readTimeout.
      maxTime = Long.MAX_VALUE;
    }
  }

  @Override
  protected void onPrepare() {
    // Records -1 for this address unless it succeeded or was superseded (40036).
    if (!isDone() && getStatusCode() != 40036) {
      owner.addresses.hookRange(index2, -1);
    }
    super.onPrepare();
  }

  @Override
  public String toString() {
    return owner.target.getMethod() + " " + owner.target.getPath() + " from " + request.getName();
  }
}
