package prirono;

import prirono.collect.util.HashMap;
import prirono.util.ConfigParser;

/**
 * Configurations of the protocol which are packed together for easy of management and specification.
 */
public final class ConnectionConfig {
    /**
     * The number of acks that are allowed to be outstanding without sending out an ack.
     */
    int maxDelayedAcks;

    /** Number of data sending allowed per packet */
    int sendMaxPerRemotePacket;

    /** The flow control algorithm to apply */
    ConnectionFactory3 transport;

    /**
     * The number of outgoing sends for each ten received.
     */
    int remoteSendPerReceived;

    /**
     * The maximum number of remote sends
     */
    int remoteSendMax;

    /** The maximum rtt */
    int maxRtt;

    /** The minimum rtt */
    int minRtt;

    /** The timeout to apply to ack */
    int ackTimeout;

    /** The debug mask to apply */
    int debugMask;

    /** The probability of dropping a packet */
    int dropProbability;

    /** The maximum tcp packet size */
    short maxTcpPacketSize;

    /** The maximum number of outstanding packets of the sender */
    int maxOutstandingSender;

    /** The maximum number of outstanding packets of the receiver */
    int maxOutstandingReceiver;


    /** Parses the settings and returns the connection config */
    static ConnectionConfig parse(String src, short sendBlockSizeDefault) {
        /** parse into map */
        final HashMap map = ConfigParser.parseMapDefault(src, ',');
        // Keys missing from the comma-separated map fall back to the defaults below.
        final ConnectionConfig result = new ConnectionConfig();

        /* load the defaults */
        result.maxDelayedAcks = ConfigParser.getIntOr(map, "maxDelayedAcks", 2);
        result.sendMaxPerRemotePacket = ConfigParser.getIntOr(map, "sendMaxForEachRemotePacket", 8);

        /* the flow control factory from the settings */
        result.transport = FlowControlFactory.create(map);

        // Counted per ten received, so the default 20 means two sends per packet received.
        result.remoteSendPerReceived = ConfigParser.getIntOr(map, "remoteSendForEachReceived10", 20);
        result.remoteSendMax = ConfigParser.getIntOr(map, "remoteSendMax", 5);
        result.maxRtt = ConfigParser.getIntOr(map, "maxRtt", 2000);
        result.minRtt = ConfigParser.getIntOr(map, "minRtt", 500);
        result.ackTimeout = ConfigParser.getIntOr(map, "ackTimeout", 200);
        result.debugMask = ConfigParser.getIntOr(map, "debugMask", Integer.MIN_VALUE);
        result.dropProbability = ConfigParser.getIntOr(map, "dropProbability", 0);
        // The cast keeps only the low 16 bits, so a value above 32767 turns negative.
        result.maxTcpPacketSize = (short) ConfigParser.getIntOr(map, "maxtcppacketsize", sendBlockSizeDefault);
        result.maxOutstandingSender = ConfigParser.getIntOr(map, "maxOutstandingSender", 2048);
        // The receiver default is four times the sender's, 8192 against 2048.
        result.maxOutstandingReceiver = ConfigParser.getIntOr(map, "maxOutstandingReceiver", 2048 * 4);
        return result;
    }
}
