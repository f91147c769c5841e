/*
 * Tests UDP reachability on four fixed ports of one address. The constructor builds one probe per
 * port, doStart opens a channel per probe, and each connected channel stores its socket and sends
 * a probe whose reply comes back through onPortResponse. The first parsable reply also starts a
 * ProxyUdpResponse child. pendingPorts counts what is outstanding, and reaching zero ends the
 * operation with 40001; the static methods at the end hand private state and handlers to helper
 * tasks.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * Probes a set of UDP ports and records which of them work.
 */
public final class UdpExamOperation extends prirono.syncexec2.SyncOperation implements ExamResult
{
    /**
     * The arrays below are parallel, indexed by probe position 0 to 3.
     */
    private final int[] ports = new int[] { 554, 5060, 6970, 8247 };
    private final GridgramElement[] clientProbes = new GridgramElement[ports.length];
    private final boolean[] portWorking = new boolean[ports.length];
    private final DatagramSocketBase[] sockets = new DatagramSocketBase[ports.length];

    private final int mtu;

    /**
     * Starts at 4 and drops by one per failed connection and per port confirmed the first time.
     */
    private int pendingPorts = ports.length;
    private int firstRetryScheduled;
    /** Milliseconds left, counted down by TimeoutCounter. */
    private int timeLeft;

    private XmlNode clientInfo;
    private ProxyUdpResponse proxyResponse;

    /**
     * onSocketConnected schedules the first retry after the first gap, 500 - 0 = 500 ms.
     */
    private static final int[] retryDelays = { 0, 500, 1000, 2000, };
    private final Runnable retryRunnable = new RetrySendTask(this);

    private void onSocketConnected(FreshDatagramHandler r, int j)
    {
	// A failed connection counts as a finished port; when all four fail the operation ends.
	if (!r.isDone())
	{
	    Logger.log((Object) ("Connecting udp socket failed. " + r.getStatusName()), 10, "pe.UdpExO");
	    pendingPorts--;
	    if (pendingPorts <= 0)
		shutdownWithCode(40001);
	    return;
	}
	// Only the first successful connection schedules the retry task.
	if (firstRetryScheduled == 0)
	{
	    firstRetryScheduled = 1;
	    int delay = retryDelays[1] - retryDelays[0];
	    if (isDebugLogging())
		Logger.log((Object) ("Scheduling first retrySend in " + delay + " ms."),
		       15, "pe.UdpExO");
	    scheduleTimeoutTask(delay, retryRunnable);
	}
	// The socket is stored before sendProbe, which reads it from sockets[j].
	sockets[j] = r.getSocket();
	sendProbe(j);
    }

    private void sendProbe(final int j)
    {
	// The message carries a hash of the system's unique id, the probe's kind and mtu, which is -1
	// when no usable MTU is known.
	ProbeMessage message = ProbeMessage.create(component.getSystem().getUniqueId().hashCode(), clientProbes[j].kind,
			   mtu);
	// The listener is set before sending and carries j, so a reply is credited to this port.
	sockets[j].setListener(new ProbeReplyReceiver(this, j));
	sockets[j].send(message.getBytes(), clientProbes[j]);
	if (isDebugLogging())
	    Logger.log((Object) ("send(" + j + "): " + message), 15, "pe.UdpExO");
    }

    private void onPortResponse(ReceivedDatagram r, int port)
    {
	// Replies for a port already marked working, such as answers to retries, are ignored so
	// pendingPorts is not decremented twice.
	if (portWorking[port])
	{
	    if (isDebugLogging())
		Logger.log((Object) ("We already know that the port number "
		       + ports[port] + " is working."), 15, "pe.UdpExO");
	    return;
	}
	prirono.util.OctoBuffer ioBuf = r.getDataView();
	try
	{
	    // Each accepted reply replaces clientInfo; a reply that does not parse leaves the port
	    // unmarked.
	    clientInfo = prirono.util.xml.XmlParser.parse(ioBuf);
	}
	catch (prirono.util.ChainedException e)
	{
	    Logger.log(e, "While parsing clientInfo", 12, "pe.UdpExO");
	    return;
	}
	// Only the first reply that parses starts the proxy response, built with that port's probe; if
	// ClientInfoReader fails, proxyResponse stays null and the next reply tries again.
	if (proxyResponse == null)
	{
	    try
	    {
		proxyResponse = new ProxyUdpResponse
		    (component,
		     clientProbes[port], 
		     ClientInfoReader.read(clientInfo));
	    }
	    catch (prirono.util.ParseException e)
	    {
		Logger.log(e, "While parsing ProxyUdpResponse", 12, "pe.UdpExO");
		return;
	    }
	    // Adding 1000 keeps the count above zero from port events alone: after all four ports are
	    // counted down it is still 1000, so port events cannot end the operation while this child
	    // runs.
	    pendingPorts += 1000;
	    attachChild(proxyResponse);
	    proxyResponse.addCompletion(new ProxyResponseListener(this));
	    proxyResponse.start();
	    scheduleWithCompletion(15000);
	}
	if (isDebugLogging())
	    Logger.log((Object) ("We now know that we can use port "
		   + ports[port]), 15, "pe.UdpExO");
	portWorking[port] = true;
	pendingPorts--;
	if (pendingPorts <= 0)
	    shutdownWithCode(40001);
    }

    @Override
    protected void doStart()
    {
	// Each channel is tied to this operation's completion through a cancel task and reports back
	// with its index through ConnectDoneListener.
	for (int i = 0; i < clientProbes.length; i++)
	{
	    final int i2 = i;
	    final FreshDatagramHandler r
		= clientProbes[i].createChannel(component.getClockTimer(), ConnectionOptions.DIRECT);
	    addCompletion(prirono.util.Cancellers.cancelTask
		     (r, this));
	    r.addCompletion(new ConnectDoneListener(this, r, i2));
	}
	scheduleWithCompletion(10000);
    }

    boolean allPortsWorking()
    {
	return proxyResponse != null
	    && proxyResponse.isComplete()
	    && proxyResponse.isValid()
	    && portWorking[0]
	    && portWorking[1]
	    && portWorking[2]
	    && portWorking[3];
    }

    @Override
    public boolean isAnyPortWorking()
    {
	// Unlike allPortsWorking, this does not require the proxy response to be complete.
	if (proxyResponse == null
	    || !proxyResponse.isValid())
	    return false;
	for (boolean b : portWorking)
	    if (b)
		return true;
	return false;
    }

    @Override
    public boolean isTransmissionOk(final int txNo)
    {
	if (proxyResponse == null
	    || !proxyResponse.isValid())
	    return false;
	switch (txNo)
	{
	// Transmission numbers 11 to 14 map to ports 554, 5060, 6970 and 8247; any other number gives
	// false.
	case 11:
	    return portWorking[0];
	case 12:
	    return portWorking[1];
	case 13:
	    return portWorking[2];
	case 14:
	    return portWorking[3];
	default:
	    return false;
	}
    }

    private int computeMaxPacket()
    {
	InterfaceInfo nfo = component.getClockTimer()
	    .getInterfaceInfo();
        int mtu = -1;
	// An MTU is used only from a UdpInterfaceInfo with a known MTU of at least 508, capped at
	// 1464: 1500 gives 1464, 1200 stays 1200, and 400 or unknown gives -1.
	if (nfo instanceof UdpInterfaceInfo && nfo.isMtuKnown())
	{
	    int pmtu = nfo.getMtu();
	    if (pmtu >= 508)
		mtu = Math.min(1464, pmtu);
	}
	return mtu;
    }

    public XmlNode getClientInfo()
    {
	if (isDebugLogging())
	    Logger.log((Object) ("clientInfo = " + clientInfo),
		   15, "pe.UdpExO");
	return clientInfo;
    }

    private static final boolean isDebugLogging()
    {
	return ProxyExaminer2.isDebugMode();
    }

    public UdpExamOperation(SyncTSComponent examiner, IpAddress2 norm)
    {
	super(examiner);
	if (isDebugLogging())
	    Logger.log((Object) ("UdpExamOperation(examiner, " + norm + ")"),
		   15, "pe.UdpExO");
	// mtu is set before any probe exists, since sendProbe passes it into every message.
	mtu = computeMaxPacket();
	// Each probe is a GridgramElement of kind 42 around a PrefixGram and the UdpAddress of norm
	// and one port.
	for (int i = 0; i < clientProbes.length; i++)
	    clientProbes[i] = new GridgramElement
		(42,
		 new PrefixGram
		 (-1,
		  new UdpAddress
		  (new EndPoint(norm, ports[i]))));
	addCompletion(new UdpExamFinisher(this));
	addCompletion(new UdpTimeoutTask(this));
    }

    @Override
    public int getMaxPacketSize() {
        // 0 until a proxy response exists.
        return proxyResponse == null ? 0 : proxyResponse.getPacketSize();
    }

    @Override
    public InetEndpoint getProxyAddress() {
        return null;
    }

    @Override
    public XmlElement getClientInfoElement() {
        return getClientInfo();
    }

    static void scheduleOn(UdpExamOperation operation, long delay, Runnable runnable) {
	operation.scheduleTimeoutTask(delay, runnable);
    }

    static int getTimeLeft(UdpExamOperation operation) {
	return operation.timeLeft;
    }

    static void setTimeLeft(UdpExamOperation operation, int timeLeft) {
	operation.timeLeft = timeLeft;
    }

    static int getFirstRetryScheduled(UdpExamOperation operation) {
	return operation.firstRetryScheduled;
    }

    static void setFirstRetryScheduled(UdpExamOperation operation, int value) {
	operation.firstRetryScheduled = value;
    }

    static boolean finishWith(UdpExamOperation operation, int code) {
	return operation.shutdownWithCode(code);
    }

    static int[] getRetryDelays() {
	return retryDelays;
    }

    static void dispatchPortResponse(UdpExamOperation operation, ReceivedDatagram packet, int port) {
	operation.onPortResponse(packet, port);
    }

    static void dispatchSocketConnected(UdpExamOperation operation, FreshDatagramHandler connector, int port) {
	operation.onSocketConnected(connector, port);
    }

    static void dispatchSendProbe(UdpExamOperation operation, int port) {
	operation.sendProbe(port);
    }

    /**
     * Returned arrays are the fields themselves, so a caller's writes change this operation's
     * state.
     */
    static GridgramElement[] getClientProbes(UdpExamOperation operation) {
	return operation.clientProbes;
    }

    static int[] getPorts(UdpExamOperation operation) {
	return operation.ports;
    }

    static ProxyUdpResponse getProxyResponse(UdpExamOperation operation) {
	return operation.proxyResponse;
    }

    static DatagramSocketBase[] getSockets(UdpExamOperation operation) {
	return operation.sockets;
    }

    static int getPendingPorts(UdpExamOperation operation) {
	return operation.pendingPorts;
    }

    static void setPendingPorts(UdpExamOperation operation, int pendingPorts) {
	operation.pendingPorts = pendingPorts;
    }

    static boolean[] getPortWorking(UdpExamOperation operation) {
	return operation.portWorking;
    }

    static boolean isDebugEnabled() {
	return isDebugLogging();
    }

    static Runnable getRetryRunnable(UdpExamOperation operation) {
	return operation.retryRunnable;
    }
}
