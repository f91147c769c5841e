/*
 * Drives one step of an SSL handshake kept in an SslHandshaker, choosing the action from the
 * engine's next handshake status. Each run bumps a step counter. Unless the step ends the
 * handshake through checkState with a status code, it continues by rescheduling or waiting on the
 * handshaker's start task, so the task runs again and again until the handshake finishes or fails.
 * The ready flag, set by setReady(true) after the first engine exception, lets one failure carry
 * on, while a second one aborts.
 */
package prirono;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class HandshakeTask implements Runnable
{
    @Override
    public void run()
    {
        SSLEngineResult.HandshakeStatus needs = SslHandshaker.nextHandshakeStatus(owner);
        int step = SslHandshaker.getStep(owner);
        // The counter is stored before the limit check, so the 101st run aborts with 40104
        // whatever the status.
        step++;
        SslHandshaker.setStep(owner, step);

        if (step > 100)
        {
            Logger.logLevel("Number of handshake steps exceeded the maximal allowed.", 5, "SSLStHnds");
            SslHandshaker.checkState(owner, 40104);
        }
        else
        if (needs == SSLEngineResult.HandshakeStatus.FINISHED ||
                needs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
        {
            // Finishing after an earlier engine exception still counts as a failure (40041);
            // otherwise an SslStreamChannel over the same socket and engine becomes the state and
            // 40001 is reported.
            if (SslHandshaker.isReady(owner))
            {
                SslHandshaker.checkState(owner, 40041);
            }
            else
            {
                SslHandshaker.setState(owner, new SslStreamChannel(SslHandshaker.getSocket(owner).getComponent().getClockTimer(), SslHandshaker.getSocket(owner), SslHandshaker.getEngine(owner)));
                SslHandshaker.setSocket(owner, SslHandshaker.getSocket(owner));
                SslHandshaker.checkState(owner, 40001);
            }
        }
        else if (needs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
        {
            // An engine that already threw once and still asks to unwrap is given up on with
            // 40025.
            if (SslHandshaker.isReady(owner))
            {
                Logger.logLevel("SSLEngine on " + SslHandshaker.getSocket(owner) + " failed once, but still claims to NEED_UNWRAP. " + "That is too spooky to continue.",
                                12, "SSLStHnds");
                SslHandshaker.checkState(owner, 40025);
            }
            else
            {
                SSLEngineResult.Status engineStatus = null;
                try
                {
                    // unwrap takes no buffer here; the outcome is read back from getLastResult.
                    SslHandshaker.getEngine(owner).unwrap((OctoBuffer) null);
                    engineStatus = SslHandshaker.getEngine(owner).getLastResult().getStatus();
                    SslHandshaker.setHandshakeStatus(owner, SslHandshaker.getEngine(owner).getLastResult().getHandshakeStatus());
                }
                catch (SSLException sslException)
                {
                    // On failure the flag is set and the status is treated as OK, so the start
                    // task runs again and the engine's own handshake status decides the next step.
                    SslHandshaker.setReady(owner, true);
                    engineStatus = SSLEngineResult.Status.OK;
                    SslHandshaker.setHandshakeStatus(owner, SslHandshaker.getEngine(owner).engine.getHandshakeStatus());
                    Logger.logLevel("SSL handshake on " + SslHandshaker.getSocket(owner) + " failed on unwrap: " + sslException.getMessage(),
                            15, "SSLStHnds");
                }

                // BUFFER_UNDERFLOW means the engine needs more network data: a read task on the
                // socket is awaited before the start task runs again.
                if (engineStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                {
                    SslHandshaker.listen(owner, SslHandshaker.getEngine(owner).newReadTask(SslHandshaker.getSocket(owner), 15000), SslHandshaker.getStartTask(owner));
                }
                else if (engineStatus != SSLEngineResult.Status.OK)
                {
                    Logger.logLevel("engineResult is " + SslHandshaker.getEngine(owner).getLastResult(), 10, "SSLStHnds");
                    SslHandshaker.checkState(owner, 40100);
                }
                else
                {
                    owner.component.scheduleMT(SslHandshaker.getStartTask(owner));
                }
            }
        }
        else if (needs == SSLEngineResult.HandshakeStatus.NEED_WRAP)
        {
            try
            {
                // wrap produces handshake bytes with no application data; a write task then sends
                // them before the next step.
                SslHandshaker.getEngine(owner).wrap((DataReader) null);
                SslHandshaker.setHandshakeStatus(owner, SslHandshaker.getEngine(owner).getLastResult().getHandshakeStatus());
            }
            catch (SSLException sslException)
            {
                // A second engine failure ends with 40041; a first one is logged and skipped past.
                if(SslHandshaker.isReady(owner))
                {
                    Logger.logFull(sslException, "SSL handshake failed twice", 12, "SSLStHnds");
                    SslHandshaker.checkState(owner, 40041);
                    return;
                }
                SslHandshaker.setReady(owner, true);
                Logger.logLevel("SSL handshake on " + SslHandshaker.getSocket(owner) + " failed on wrap: " + sslException.getMessage(),
                        12, "SSLStHnds");
                // pretend that we sent the message ok
                SslHandshaker.setHandshakeStatus(owner, SslHandshaker.getEngine(owner).engine.getHandshakeStatus());
                owner.component.scheduleMT(SslHandshaker.getStartTask(owner));
                return;
            }
        
            if (SslHandshaker.getEngine(owner).getLastResult().getStatus() != SSLEngineResult.Status.OK)
            {
                Logger.logLevel("engineResult is " + SslHandshaker.getEngine(owner).getLastResult(), 10, "SSLStHnds");

                // A non-OK wrap still writes what was produced, then finishes with 40100 through
                // taskFor.
                SslHandshaker.listen(owner, SslHandshaker.getEngine(owner).newWriteTask(SslHandshaker.getSocket(owner), 15000), SslHandshaker.taskFor(owner, 40100));
            }
            else
            {
                SslHandshaker.listen(owner, SslHandshaker.getEngine(owner).newWriteTask(SslHandshaker.getSocket(owner), 15000), SslHandshaker.getStartTask(owner));
            }
        }
        else if (needs == SSLEngineResult.HandshakeStatus.NEED_TASK)
        {
            // The engine's delegated work runs inline on this thread through the finish task.
            SslHandshaker.getFinishTask(owner).run();
        }
        else
        {
            Logger.logLevel(SslHandshaker.getPrefix(owner) + ": Unknown handshake status: " + SslHandshaker.getEngine(owner).getLastResult().getHandshakeStatus(),
                    5, "SSLStHnds");
            // Any other status is logged and ends the handshake with 40104.
            SslHandshaker.checkState(owner, 40104);
        }
    }

    HandshakeTask(SslHandshaker ns)
    {
        owner = ns;
    }

    final SslHandshaker owner;
}
