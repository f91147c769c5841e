/*
 * Carries out the opening handshake of a pull session. onStart registers this object as a receiver
 * that takes all input. It then sends an open command with the id attached. That command carries
 * the pull type, protocol2, the unexpanded link, the optional variant, any extra parameters, and
 * an extralinkoptions child. receive waits for isopen and ends the operation with 40001 if
 * protocol2 is true, or with a protocol error otherwise. Messages other than isopen go to
 * handleStatusUpdate first and are logged if that does not handle them. getAuthId and isOpen
 * return real results only after the operation has shut down.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.client.Receiver;
import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MMapIterator;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;

public final class PullSession extends TimedOperation implements Receiver, ProtocolConstants {
    /**
     * Taken from the isopen reply; it stays null until that reply arrives or if the reply has no
     * authid.
     */
    private String authId = null;
    private final HashMap extraLinkParams = new HashMap();
    private PullSession2 pullSession;
    private final String variant;
    private final String unexpandedLink;
    private final String description;
    /**
     * Starts with statid when one is given; addLinkOptions adds further attributes. The node goes
     * out as a child of the open message.
     */
    private final XmlNode linkOptions;

    /**
     * Options reach the server only if they are added before onStart sends the open message; a
     * null collection is ignored.
     */
    public void addLinkOptions(MapCollection options) {
        if (options != null) {
            IMapIterator iterator = options.mapIterator_2();

            while (iterator.hasNext2()) {
                String key = (String) iterator.next();
                String value = (String) iterator.currentValue();
                this.linkOptions.setAttribute(key, value);
            }
        }

    }

    @Override
    protected void onStart() {
        Logger.log((Object) "Pull session open message is taking all xml input for the session.", 15, this.description);
        // The true argument registers this object to take all input, as the log says. That covers
        // status messages arriving before isopen.
        this.addCompletion(this.pullSession.registerReceiver(this, true));
        XmlNode openNode = new XmlNode("e");
        openNode.setAttribute("cmd", "open");
        openNode.setAttribute("type", "pull");
        openNode.setAttribute("protocol2", "true");
        openNode.setAttribute("unexpandedoctolink", this.unexpandedLink);
        openNode.setAttribute("externalplayer", "false");
        if (this.variant != null) {
            openNode.setAttribute("variant", this.variant);
        }

        MMapIterator iterator = this.extraLinkParams.iterator();

        while (iterator.hasNext2()) {
            openNode.setAttribute((String) iterator.next(), (String) iterator.currentValue());
        }

        openNode.addChild(this.linkOptions);
        this.pullSession.sendWithId(openNode);
    }

    @Override
    public void receive(XmlNode node) {
        // Messages that arrive after the handshake has ended are only logged.
        if (this.isShutdown()) {
            Logger.log((Object) "Got xml, but we are shut down.", 15, this.description);
        } else {
            String cmd = node.getAttributeOrDefault("cmd", "");
            if (cmd.equals("isopen")) {
                Logger.log((Object) "Pull session got isopen cmd.", 15, this.description);
                this.authId = node.getAttributeOrDefault("authid", (String) null);
                // protocol2 is compared ignoring case. Without it, the session fails even though
                // an authid may already have been stored.
                if (node.getAttributeOrDefault("protocol2", "false").equalsIgnoreCase("true")) {
                    this.shutdownWithCode(40001);
                } else {
                    this.shutdownWith(ProblemFactory.protocolErrorText("isopen had no protocol2=true attribute"));
                }
            } else if (!this.pullSession.handleStatusUpdate(node)) {
                Logger.log((Object) (this.pullSession + "got cmd " + cmd + " while waiting for isopen"), 15, this.description);
            }
        }

    }

    public PullSession(PullSession2 pullSession, String unexpandedLink, String variant, String statId) {
        super(pullSession.component);
        this.pullSession = pullSession;
        this.variant = variant;
        this.unexpandedLink = unexpandedLink;
        this.description = pullSession.logTag + "-opn";
        this.linkOptions = new XmlNode("extralinkoptions");
        if (statId != null) {
            this.linkOptions.setAttribute("statid", statId);
        }

    }

    public String getAuthId() {
        // Returns null until the operation has shut down, even if isopen has already set the
        // field.
        return this.isShutdown() ? this.authId : null;
    }

    public void addExtraParams(HashMap params) {
        if (params != null) {
            // The parameters are copied when called; they become attributes of the open message in
            // onStart, and null is ignored.
            this.extraLinkParams.putAll(params);
        }

    }

    /**
     * Requires both a finished operation and an authid received from isopen.
     */
    public boolean isOpen() {
        return this.isShutdown() && this.authId != null;
    }
}
