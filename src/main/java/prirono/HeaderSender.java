/*
 * Builds the owner's request header, logs it with the target address when the owner logs, then
 * runs a sampled send of the header bytes on the owner's session, followed by the owner's reply
 * task.
 */
package prirono;

import prirono.syncexec2.SampledComponent;

public
class HeaderSender implements Runnable {
	final HttpProxyTest owner;
	
	@Override public
	void run() {
		final HttpRequestHeader header = HttpProxyTest
				.buildRequestFor(this.owner, false);
		if (HttpProxyTest.isLogging(this.owner)) {
			HttpProxyTest
					.debugLog(
							this.owner,
							"sendHeader["
									+ HttpProxyTest.getTargetAddr(this.owner)
									+ "] is sending\n" + header);
		}
		HttpProxyTest.runTaskThen(this.owner, new SampledComponent(
				HttpProxyTest.getSession(this.owner), header.toBytes())
		, HttpProxyTest.getReplyTask(this.owner));
	}
	
	HeaderSender(HttpProxyTest $) {
		owner = $;
	}
}
