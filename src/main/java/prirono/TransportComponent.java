package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Socket listener bound to a port of an {@link IntercomComponent}.
 */
public class TransportComponent extends SocketListener
{
    TransportComponent(IntercomAddress ep, SyncTSComponent target, TransportFactory transportFactory, IntercomComponent source)
    {
        super(target, transportFactory);
        this.transport = ep;
        // The port is bound on source before attaching, so constructing the component claims
        // ep.port.
        source.bindPort(ep.port, this);
        attachTask(source);
    }

    final IntercomAddress transport;
}
