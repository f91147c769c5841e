package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;

/**
 * The "pe.PrExam" examination of the server the selector chose: a TCP group and a UDP
 * examination run as operation groups, and their findings become the proxy configuration.
 */
public final class TransportComponent2 extends RunnableComponent {
    private final TcpConnectionGroup tcpGroup;
    private final UdpExamOperation udpExam;
    // The count of operation groups still running.
    private int pendingGroups = 2;

    TransportComponent2(SyncTSComponent component, IpAddress2 server) {
        super(component);
        if (ProxyExaminer2.isDebugMode())
            Logger.logLevel("TransportComponent2(component, " + server + ")", 15, "pe.PrExam");
        tcpGroup = new TcpConnectionGroup(component, server,
                new ScheduledRunnable(component, new OperationGroupFinisher(this)));
        udpExam = new UdpExamOperation(component, server);
        attachWatcher(tcpGroup);
        attachWatcher(udpExam);
        udpExam.addCompletion(new OperationGroupFinisher(this));
    }

    @Override
    protected void onInit() {
        tcpGroup.start();
        udpExam.start();
        // The examination ends with what it has found after 25000 ms, its share of
        // ProxyExaminer2.timeoutMillis.
        scheduleRunnable(25000, new ProxyExamTimeout(this));
    }

    /** The findings as a configuration: the TCP group and, when asked for, the UDP reply. */
    ProxyConfig createSession(boolean withUdp) {
        ProtocolConstants2 udp = ProtocolOptions.DEFAULT;
        XmlNode info = udpExam.getClientInfo();
        if (withUdp && udpExam.isAnyPortWorking() && info != null) {
            try {
                udp = new ProtocolOptions(info, false);
            } catch (ChainedException e) {
                Logger.log(e, "While reading the UDP result", 12, "pe.PrExam");
            }
        }
        return new ProxyConfig2(tcpGroup, null, null, udp, getComponent().now());
    }

    static int getState(TransportComponent2 exam) {
        return exam.pendingGroups;
    }

    static void setState(TransportComponent2 exam, int pendingGroups) {
        exam.pendingGroups = pendingGroups;
    }

    /** Acceptable level: a TCP transport and a UDP port both work. */
    static boolean isChannelsReady(TransportComponent2 exam) {
        return exam.tcpGroup.isEnabled() && exam.udpExam.isAnyPortWorking();
    }

    static boolean canAccept(TransportComponent2 exam, int code) {
        return exam.shutdownWithCode(code);
    }
}
