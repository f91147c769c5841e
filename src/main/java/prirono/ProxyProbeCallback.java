/*
 * Event handler that starts a proxy probe through the HTTP proxy endpoint it receives, unless the
 * owning connector is shut down. In debug mode it logs either outcome.
 */
package prirono;

public class ProxyProbeCallback implements Event
{
    ProxyProbeCallback(ProxyConnector owner)
    {
        this.owner = owner;
    }

    public void handle(Object http)
    { if (owner.isShutdown())
      { if (ProxyExaminer2.isDebugMode())
          Logger.log("CTPES is shutdown, ignores proxy http at "+http, 15, "pe.CToPES");
      }
      else
      { if (ProxyExaminer2.isDebugMode())
              Logger.log("Will try to contact proxy examination server at "+owner.host+
                              " through http proxy at "+http, 15, "pe.CToPES");

          // The argument must be an EndPoint, or the cast throws.
          ProxyConnector.startProbeFor(owner, (EndPoint) http);
    }   }


    final ProxyConnector owner;
}
