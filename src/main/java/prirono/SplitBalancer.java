/*
 * Connector that manages the pipes of a SplitSocket, one or more per balancer link. It keeps a
 * nonce counter and a counter of pipe generations, opens further pipes when a link fails or sits
 * idle, and describes the state of each pipe. On the server side a new pipe is opened by sending
 * the nonce prefix plus a generation over the link's route. On the client side the link's failure
 * count is raised and its connector is woken. Startup launches a connection task for the single
 * initial pipe, and preparing to stop shuts every pipe down.
 */
package prirono;

import java.util.Objects;

import prirono.collect.util.HashMap;
import prirono.util.AbstractTextAppender;
import prirono.util.CryptoRandom;
import prirono.util.DurationFormatter;
import prirono.util.HashMix;
import prirono.util.OctoBuffer;

public final class SplitBalancer extends PooledConnector 
{
    /**
     * Counter for nonce values.
     */
    private int counter;
    
    /**
     * Prefix written ahead of the pipe generation when the server side 
     * opens a new pipe. 
     */
    byte[] nonceBytes;
    
    final HashMap ownerMap = new HashMap();
    
    private int nextSplitId = 1;
    
    final SplitSocket splitter;
    
    /**
     * Generate next nonce; never 0 unless stopping.
     */
    int nextNonce()
    {
        // Returns 0 whenever wantMore(this) holds, without touching the counter.
        if(wantMore(this)) 
            return 0;
        int nextNonce;
        do {
           // The counter advances before mixing and a mixed value of 0 is skipped, so this path
           // never returns 0.
           nextNonce =  HashMix.mixInt(++counter);
        } while(nextNonce == 0);
        return nextNonce;
    }    
    
    @Override
    public void describe(AbstractTextAppender aBuf) {
        for(int i = 0; i < splitter.pipes.length; i ++) 
        {
            final SplitPipe aPipe = splitter.pipes[i];
            aBuf.appendNullable("\n\t");
            if(aPipe.listener != null) {
                aBuf.appendNullable(aPipe.listener.getStatusName());
                aBuf.appendNullable(" - ").appendObject(
                        aPipe.listener);
            } else {
                if(aPipe.sentTime < 0) {
                    aBuf.appendNullable("Unused");
                } else {
                    aBuf.appendNullable("Unused for ");
                    DurationFormatter.appendDuration(aBuf, component.now() - aPipe.sentTime);
                }
                aBuf.appendNullable(" - ").appendObject(aPipe);
            }
            if(aPipe.finished) {
                aBuf.appendNullable(" (closed by peer)");
            }
        }
    }
    
    /** On the server side, opens a new pipe for the link if it is not 
     * active and linkFailureCount has reached its count. On the client 
     * side, raises the link's count to linkFailureCount and wakes its 
     * connector. Out-of-range link indexes are ignored. 
     */    
    void adjustLink(int linkFailureCount, int linkIndex)
    {
        if(linkIndex < 0 || linkIndex >= splitter.balancerAddrs.length)
            return;
        
        ServerSlot balLink = splitter.balancerAddrs[linkIndex];
        if(splitter.isServerSide())
        {  
            Assert.check(nonceBytes != null);
            // On the server side, failures doubles as the generation last given to the link. An
            // inactive link is reopened only when the reported count reaches that generation.
            if(!balLink.active && linkFailureCount >= balLink.failures)
            { 
              // Increase connect generation
              balLink.active = true;
              // Generations start at 1 and grow by one per opened pipe. Storing the new one in
              // failures makes an older count fail the test above.
              final int nextPipeGen = nextSplitId ++;
              balLink.failures = nextPipeGen;
              // Room for the nonce plus 5 bytes for the generation written by writeLength.
              OctoBuffer aPrefixMsg = new OctoBuffer(nonceBytes.length + 5);
              aPrefixMsg.writeArray(nonceBytes);
              aPrefixMsg.writeLength(nextPipeGen);
              Connection2 future = 
                  balLink.server.route.openWith(
                          component.getClockTimer(), 
                          balLink.route, 
                          aPrefixMsg);
              SplitOpenHandler doStart = new SplitOpenHandler(
                      this, balLink, nextPipeGen, linkIndex);
              // The open future gets the split handshake bytes together with a SplitOpenHandler
              // that knows the link, the generation and the link index.
              ByteArraySource rs = new ByteArraySource(
                      SplitSocket.handshakeB, "split3!", doStart);
              future.deliverResult(rs);
            }
        } else {
            // Only raises the count, so a stale or repeated report does not wake the connector
            // again.
            if(balLink.failures < linkFailureCount) {
                balLink.failures = linkFailureCount;
                balLink.connector.wake();
            }
        }
    }   

    void addPath(ServerSlot route, int pipeGen, OctoBuffer buf, 
    PacketBase nextMsg) {
        final SplitPipe pipe 
            = new SplitPipe(splitter, 
            route, 
            pipeGen, buf, nextMsg);
        Logger.logLevel("Created " + pipe, 
                15, "split3");
        // The pipes array is replaced rather than changed in place, with the new pipe first; two
        // pipes become three, the new one at index 0.
        final SplitPipe[] aNewPipes = new SplitPipe[
            splitter.pipes.length + 1];
        aNewPipes[0] = pipe;
        System.arraycopy(
                splitter.pipes, 0, aNewPipes, 1, splitter.pipes.length);
        splitter.pipes = aNewPipes;
        pipe.start();
    
        SplitConnectionTask task = new SplitConnectionTask(pipe);
        task.launch();
    }
    
    SplitBalancer(SplitSocket aSplitSocket) {
        super(aSplitSocket.component, 
              4011, 
              4, 
              "split3");
        
        splitter = aSplitSocket; 
        
        // Each link gets a FlowControlTask connector that takes the route's PRIORITY attribute
        // when it is set, registered in connections2 under its server.
        for(ServerSlot route : aSplitSocket.balancerAddrs) {
            route.connector = new FlowControlTask(
                    Objects.requireNonNull(route),
                  this);
            Integer aPrio = (Integer)route.server.route
                    .getAttribute(PropertyKey.PRIORITY);
            if(aPrio != null)
                route.connector.priority = aPrio; 
            connections2.put(route.server, route.connector);
        }
    }
    
    /**
     * Have every connected pipe write the open message.
     */
    
    private void updateAll(int anOldGen, int anIdx)   
    {
        SplitPipe[] ps = splitter.pipes;
        for(int i = 0; i < ps.length; i ++)
        { 
            SplitPipe aPipe = ps[i];
            // Only pipes whose transport is active get the open message with the old generation
            // and link index.
            if(aPipe.transport.isActive())
              aPipe.writeOpen(anOldGen, anIdx);
        }
    }

    ResultHandler createNonceMessage(byte[] nonce, ServerSlot anAddress) 
    {
        PrefixReadHandler prtype = new PrefixReadHandler(this, anAddress);
        ByteArraySource rs = new ByteArraySource(nonce, "split3-nonce", prtype);
        // After construction the source reads the split handshake bytes from offset 4 instead of
        // the nonce it was built with.
        rs.offset = 4;
        rs.data = SplitSocket.handshakeB;
        return rs;
    }        

    @Override
    protected void onReset() {
        SplitSocket.fail();
    }
    
    @Override
    protected void onStart() {
        // Random seed for the nonce counter, shifted to a multiple of 4 that may be negative as an
        // int; 5 becomes 20.
        counter = CryptoRandom.nextInt(0x40000000) << 2;
        
        // Only the initial pipe exists at start; addPath adds any others.
        Assert.check(splitter.pipes.length == 1);
        SplitConnectionTask task = new SplitConnectionTask(splitter.pipes[0]);
        task.launch();
    }
    
    @Override
    public String toString() {
        return "SplitBalancer[" + splitter + "]";
    }
    
    @Override
    protected void onPrepare() {
        SplitPipe[] ps = splitter.pipes;
        for(int i = 0; i < ps.length; i ++) {
            ps[i].shutdown("Balancer shutting down");
        }
        super.onPrepare();
    } 

    void onLinkIdle(ServerSlot aSuppRoute) {
        
        // The link's server index serves as the link index for adjustLink and updateAll.
        int anOldDerivationDummy = aSuppRoute.server.index;
        long idleBefore = component.now() - 120000L;
        for(int i = 0; i < splitter.pipes.length; i ++) {
            SplitPipe pipe = splitter.pipes[i];
            // First choice is to reuse a pipe of this link that has no listener and whose last
            // send is older than 120000 ms, which ends the method. With now at 300000 the cutoff
            // is 180000, so a sentTime of 100000 qualifies.
            if(pipe.pipeGroup == aSuppRoute && pipe.listener == null) {
                if(pipe.sentTime < idleBefore) {
                    SplitConnectionTask task = new SplitConnectionTask(pipe);
                    task.launch();
                    return;
                }
            }
        }
        // With no reusable pipe, the server side passes the link's current count to adjustLink,
        // which opens a pipe only if the link is inactive.
        if(splitter.isServerSide()) {
            adjustLink(aSuppRoute.failures, anOldDerivationDummy);
        } else {
            // The client side tells every active pipe about the link, then schedules a
            // ConnectionTimeoutCheck in 5000 ms that holds the count from this moment.
            int originalCount = aSuppRoute.failures;
            updateAll(aSuppRoute.failures, anOldDerivationDummy);
            // Check again after 5 seconds
            scheduleRunnable(5000L, 
                    new ConnectionTimeoutCheck(this, aSuppRoute, originalCount));
        }
    }
    
    @Override
    protected QueueItem createTask() {
        SplitSocket.fail();
        return new PendingBlock(this);
    }

    /**
     * Static access to forgetRunnable for other classes in the package.
     */
    static void removeCheck(SplitBalancer balancer, Runnable check) {
        balancer.forgetRunnable(check);
    }
}
