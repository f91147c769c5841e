/*
 * Sets each received datagram's protocol to the given child socket and attaches the datagram to
 * it.
 */
package prirono;

public
class ConfigApplier implements ResultListener {
	
	final ChildSocket target;
	
	@Override public
	void onResult(ReceivedDatagram $) {
		$.protocol = target;
		$.attach(target);
	}
	
	ConfigApplier(ChildSocket $) { target = $; }
}
