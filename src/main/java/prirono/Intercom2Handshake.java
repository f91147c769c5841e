/*
 * Runs the intercom2 handshake as a component that ends by attaching a Multiplexer for the peer.
 * The accepting side starts with a transport and learns the peer from its hello. The connecting
 * side starts with a known peer and opens a socket to its addresses through a ConnectionTask. Each
 * packet arrives through onConnect. While no session exists, the packet is parsed as the peer's
 * XML hello, checked, and turned into a session whose challenge is sent back. The next packet
 * completes the session and wraps the transport with it. Any ChainedException records the failure
 * and shuts down with code 40041.
 */
package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.util.StringCodec;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/** State machine and logic for the intercom2 handshake. */

public final class Intercom2Handshake 
extends RunnableComponent 
implements ConnectionCallback 
{
    private ConnectionMarker session;
    private String failure;
    private final IntercomComponent parent;

    /** Owner of the multiplexer that is created when the handshake 
     * completes. */
    private PeerConnectorBase multiplexerOwner;

    /** Known up front when connecting; taken from the peer's hello 
     * when the connection was accepted. */
    private PeerInfo peer;
    private XmlElement incomingHello;
    private OctoSakeKeyAgreement ownKeys;
    private XmlNode outgoingHello;
    private ConnectionHandler transport;

    /**
     * Accepting side: the transport is given, while the peer and the multiplexer owner are looked
     * up later from the hello.
     */
    Intercom2Handshake(IntercomComponent intercomInstance, 
    ConnectionHandler aTransport) {
        super(intercomInstance.component);
        parent = intercomInstance; 
        transport = aTransport;
    }
    
    /**
     * Connecting side: the peer and the owner are fixed, and the transport arrives later through
     * setTransport.
     */
    Intercom2Handshake(IntercomComponent intercomInstance, 
    PeerConnectorBase aMultiplexerOwner, 
    PeerInfo aKnownPeerToLookupLogic) {
        super(aMultiplexerOwner.component);
        parent = intercomInstance;
        
        multiplexerOwner = aMultiplexerOwner;
        peer = aKnownPeerToLookupLogic; 
    }         

    @Override
    public boolean onConnect(ByteSpan aPacket, 
    boolean gotOption, 
    OctoBuffer novelBacking) throws ChainedException {
        try {
            // A set session means the peer's hello was already processed, so this packet is the
            // final message.
            if(session != null) {
                processFinal(aPacket);
            } else {
                processResponse((DataReader)aPacket);
            }
        } catch(ChainedException aCe) {
            failure = aCe.getMessage();
            Logger.logLevel(
                    this + " failed: " + failure, 
                    12, "intercom2");
            // The transport is given the reason as a message before the shutdown.
            transport.onMessage(
                    "Intercom2 handshake failed: " + failure);
            shutdownWithCode(40041);
        }
        // Returns false on every path, unlike Multiplexer.onConnect, which returns whether a
        // channel took the novel buffer.
        return false;
    }

    @Override
    protected void onInit() {
        parent.start4();
        if(transport != null) {
          // These asserts check that the accepting constructor was used, since only it sets the
          // transport without an owner or peer.
          Assert.check(multiplexerOwner == null);
          Assert.check(peer == null);
          finish();
        } else {  
          Assert.check(peer != null);
          // With no address the handshake ends at once with code 40003.
          if(peer.addresses.isEmpty2()) {
              Logger.logLevel(
                      "No address known for peer " + peer.superId, 
                      12, "intercom2");
              shutdownWithCode(40003);
          } else {
              // Connect to the peer
              scheduleRestart(10000);
              // The clock timer creates a socket over all of the peer's addresses, and a
              // ConnectionTask named handshake sender drives it.
              HandlerSocket remote = component.getClockTimer().createSocket(peer.addresses);
              startNamed(remote,
                      new 
                      ConnectionTask(this, remote),
                      "handshake sender");
          }
        }
    }        
    
    /**
     * Package-level static access to the transport field and to the private sendHello and finish.
     */
    static void setTransport(Intercom2Handshake h, ConnectionHandler t) {
        h.transport = t;
    }

    static void startHello(Intercom2Handshake h) {
        h.sendHello();
    }

    static void finishFor(Intercom2Handshake h) {
        h.finish();
    }

    /**
     * Builds the hello as XML naming both sides, offering octosake, and carrying two encoded
     * public values. One buffer is reset and reused for each value and then for the whole message.
     */
    private void sendHello() {
        outgoingHello = new XmlNode("intercom2-handshake");
        outgoingHello.setAttribute("me", parent.config.localName); 
        outgoingHello.setAttribute("you", peer.superId);
        XmlNode protocols = new XmlNode("protocols"); 
        outgoingHello.addChild(protocols);
        protocols.addChild(new XmlNode("octosake"));
        // Keys are made fresh for each hello. processResponse derives the session from these same
        // keys, so a hello must have been sent before the peer's hello is processed.
        ownKeys = new OctoSakeKeyAgreement(parent.config.secret, 4);
        XmlNode octosake = new XmlNode("octosake");
        outgoingHello.addChild(octosake);
        OctoBuffer buf = ownKeys.encodePublic();
        octosake.setAttribute("ican", StringCodec.encode(buf));
        buf.reset(); 
        ownKeys.writePublicValue(buf);
        octosake.setAttribute("z", StringCodec.encode(buf));
        buf.reset(); 
        outgoingHello.writeTo(buf);
        transport.send(buf, true, buf);
    }
    
    private void processResponse(DataReader remote) throws ChainedException {
        incomingHello = XmlParser.parse(remote);
        // Only octosake is accepted, and it must be listed under protocols.
        if(!incomingHello.requireChild("protocols").hasChildWithName("octosake")) {
            throw new ChainedException("No matching protocols");
        }
        
        // The peer's "you" attribute must equal this node's local name.
        String we = incomingHello.getAttribute("you");
        if(!we.equals(parent.config.localName)) {
            throw new ChainedException("We're " + parent.config.localName + ", not " + we);
        }
        
        String ourPeer = incomingHello.getAttribute("me");
        // The connecting side checks that the sender is the expected peer. The accepting side
        // instead looks the peer and owner up and answers with its own hello, which also creates
        // the ownKeys used below.
        if(peer != null) {
            if(!ourPeer.equals(peer.superId)) {
                throw new ChainedException("Expected to speak to " + peer.superId + " but got " + ourPeer);
            }
        } else {
            peer = parent.config.findPeer(ourPeer);
            multiplexerOwner = parent.findService(ourPeer);
            if(peer == null || multiplexerOwner == null) {
                throw new ChainedException("Unknown peer " + ourPeer);
            } else {
              // Answer with our own hello
              sendHello();
            }
        }
        
        XmlElement octosake = incomingHello.requireChild("octosake");
        byte[] ican = ConfigParser.readBytes(octosake, "ican");
        byte[] z = ConfigParser.readBytes(octosake, "z");
        // Combines the peer's ican and z values with the peer's configured public key. The
        // session's sizeOf then fills a fresh buffer, which is sent back as the challenge.
        session = ownKeys.deriveSession(ican, peer.publicKey, z);
        OctoBuffer responseChallenge = new OctoBuffer();
        session.sizeOf(responseChallenge);
        transport.send(responseChallenge, true, responseChallenge);
    }
    
    @Override
    public String getStatusName() {
        // The recorded failure text is shown only once the component is done.
        return failure != null && isDone() ? failure : super.getStatusName();
    }
    
    private void finish() 
    {
        // Accepting side, called from onInit: registers this handshake with the transport so that
        // packets reach onConnect, and attaches a watcher to the transport.
        scheduleRestart(10000);
        transport.onAdd(this);
        attachWatcher(transport);
    }
    
    private void processFinal(ByteSpan remote) throws ChainedException {
        // Last message
        session.writeTo(remote);
        // The handshake detaches from the transport and drops it as a child before the
        // session-wrapped channel and the new Multiplexer take it over.
        transport.onRemove(this);
        removeChild(transport);
        
        final WrappedSyncChannel enc = new WrappedSyncChannel(transport, session);
        Multiplexer multiplexer = new Multiplexer(multiplexerOwner, enc);
        multiplexerOwner.attachPeer(multiplexer);
        // Code 40001 ends the handshake once the multiplexer is attached.
        shutdownWithCode(40001);        
    }
    
    @Override
    public String toString() {
        return peer == null
            ? "Intercom2 handshake on " + transport
            : "Intercom2 handshake with " + peer.superId;
    }
}
