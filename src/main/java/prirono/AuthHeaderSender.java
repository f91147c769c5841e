/*
 * Runnable for a proxy test. It builds the owner's request header, logs it with the target address
 * when logging is on, sends its bytes through the owner's session, and passes the challenge task
 * along to runTaskThen.
 */
package prirono;

import prirono.syncexec2.SampledComponent;

public class AuthHeaderSender implements Runnable {
  final HttpProxyTest owner;

  @Override public void run() {
    final HttpRequestHeader request = HttpProxyTest.buildRequestFor(this.owner, false);
    if (HttpProxyTest.isLogging(this.owner)) {
      HttpProxyTest.debugLog(this.owner, "sendAuthenticatedHeader ["
        + HttpProxyTest.getTargetAddr(this.owner) + "]\n" + request);
    }
    final SampledComponent target = new SampledComponent(
      HttpProxyTest.getSession(this.owner), request.toBytes());
    HttpProxyTest.runTaskThen(this.owner, target, HttpProxyTest.getChallengeTask(this.owner));
  }

  AuthHeaderSender(final HttpProxyTest httpProxyTest2) {
    this.owner = httpProxyTest2;
  }
}
