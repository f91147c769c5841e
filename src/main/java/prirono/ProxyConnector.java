/*
 * Component that tests reaching host on port 80, both directly and through each proxy endpoint the
 * proxy source reports. onInit starts the direct HttpProxyTest, attaches a ProxyProbeCallback to
 * the proxy source and posts a CountdownTask to it. startProbe, reached through startProbeFor,
 * launches one test per proxy endpoint. Every test is added as a child, scheduled to restart after
 * 5000, given a ProxyConnectionFinisher completion and counted in attemptCount. proxies is filled
 * through setProxies and may only be read once the component is done.
 */
package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;

public final class ProxyConnector
extends RunnableComponent {

    /**
     * Starts at 1 and each started test adds one; the static accessors let other classes read and
     * overwrite it.
     */
    private int attemptCount=1;
    private ProxyConfig2 proxies;

    private final Component proxySource;

    final IpAddress2 host;
    
    ProxyConnector(final SyncTSComponent c,final Component proxySource,final IpAddress2 host) {
        super(c);
        this.proxySource=proxySource;
        this.host=host;
        if (shouldLog()) {
            Logger.logLevel("CTPES(comp, proxies, "+host+")", 15, "pe.CToPES");
            addCompletion(new ShutdownLogger2(this));
        }
    }

    
    
    ProxyConfig2 getProxies() {
        // Reading before the component is done trips the assertion.
        Assert.checkAssertion(isDone());
        return proxies;
    }

    
    protected void onInit() {
        if (isShutdown()) {
            Logger.logLevel("CTPES.start(): is already shut down so we exit.", 15, "pe.CToPES");
            return;
        }

        final HttpProxyTest dc=probeDirect(component);
        dc.scheduleRestart(5000);
        dc.start();
        proxySource.attach(new ProxyProbeCallback(this));
        proxySource.post(new CountdownTask(this));
    }

    private HttpProxyTest probeDirect(final SyncTSComponent owner) {
        attemptCount++;
        // The direct test has no proxy endpoint and passes false, and its finisher receives a null
        // endpoint.
        final HttpProxyTest httpProxyTest=new HttpProxyTest(owner,null,false,new EndPoint(host,80));
        addChildLater(httpProxyTest);
        httpProxyTest.addCompletion(new ProxyConnectionFinisher(this,null,httpProxyTest));
        return httpProxyTest;
    }


    private static boolean isDebugEnabled() {
        return ProxyExaminer2.isDebugMode();
    }

    static boolean shouldLog() {
        return isDebugEnabled();
    }


    private void startProbe(final EndPoint ipp) {
        attemptCount++;
        final HttpProxyTest httpProxyTest=new HttpProxyTest(component,ipp,true,new EndPoint(host,80));
        // Only proxy probes get a ProxyTestLogger, and only in debug mode; the direct probe never
        // does.
        if (isDebugEnabled()) {
            httpProxyTest.addCompletion(new ProxyTestLogger(this,httpProxyTest));
        }
        httpProxyTest.addCompletion(new ProxyConnectionFinisher(this,ipp,httpProxyTest));
        addChildLater(httpProxyTest);        // registers httpProxy
        httpProxyTest.scheduleRestart(5000);
        httpProxyTest.start();   // starts httpProxy
    }


    static void setProxies(ProxyConnector x0,ProxyConfig2 x1)
    {
        x0.proxies=x1;
    }


    static int getAttemptCount(ProxyConnector x0)
    {
        return x0.attemptCount;
    }


    /**
     * Despite its name, this shuts the component down with code x1 and returns the result of
     * shutdownWithCode.
     */
    static boolean checkAttempt(ProxyConnector x0,int x1)
    {
        return x0.shutdownWithCode(x1);
    }


    static void setAttemptCount(ProxyConnector x0,int x1)
    {
        x0.attemptCount=x1;
    }


    static void startProbeFor(ProxyConnector x0,EndPoint x1)
    {
        x0.startProbe(x1);
    }
}
