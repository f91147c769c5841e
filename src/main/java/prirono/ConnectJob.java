package prirono;

import prirono.syncexec2.TimedOperation;

/**
 * Binds a listener on the given address, on the first port of the picker that can be held. The
 * job finishes when a listener stays up, or fails with a bind error once the picker runs out.
 */
public final class ConnectJob extends TimedOperation
{
    private final NetContext context;
    private final IpAddress2 address;
    private final Sized ports;
    private final boolean reuseAddress;
    private final boolean keepTrying;
    private ListenerHandler link;
    private int port= -1;

    /**
     * Yields total ports from first on, stride apart, and then -1.
     */
    public static Sized createPortPicker(int first, int total, int stride)
    { return new IntSequence(first, total, stride);
    }

    public ConnectJob(NetContext context, IpAddress2 address, Sized ports, boolean reuseAddress,
        boolean keepTrying)
    { super(context.component);
      this.context= context;
      this.address= address;
      this.ports= ports;
      this.reuseAddress= reuseAddress;
      this.keepTrying= keepTrying;
    }

    @Override
    protected void onStart()
    { runConnect();
    }

    /**
     * Opens a listener on the next port, and checks it once the component got to the bind.
     */
    private void runConnect()
    { port= ports.size();
      if (port==-1 || (link!=null && !keepTrying))
      { shutdownWithCode(40106);
        return;
      }
      link= new TcpEndpoint(new EndPoint(address, port), reuseAddress).openSocket(context);
      // The bind runs on its own thread; by then it has either failed or holds the port.
      scheduleTimeoutTask(500, new ConnectCheckTask(this));
    }

    public boolean isPortAvailable()
    { return isDone() && link!=null;
    }

    /**
     * The port of the last listener opened, or -1 before the first.
     */
    public int getPort()
    { return port;
    }

    public ListenerHandler getConnection()
    { return link;
    }

    static ListenerHandler getLink(ConnectJob job)
    { return job.link;
    }

    static void failWithCode(ConnectJob job, int code)
    { job.shutdownWithCode(code);
    }

    static void runConnect(ConnectJob job)
    { job.runConnect();
    }
}
