/*
 * Tracks the shutdown of a TCP connection through a state code, two flags for whether the sender
 * and receiver may still work, and timers set through the PacketHandler. startLinger moves a
 * running connection to lingering and starts timers 0 and 1 for the sides still open; setWindow
 * handles a timer firing, onFinAcked stops the sender early, and abort ends everything. updateAck
 * and setLingerTimeout keep timer 2 set only while ack data has been seen and a timeout is
 * configured. Once both flags are false, the connection is aborted with 40120.
 */
package prirono;

import prirono.syncexec2.StatusMessages;

/**
 * Shutdown and timeout state of a TCP connection. Timer 0 guards the sender
 * after a shutdown, timer 1 the receiver, and timer 2 the user timeout.
 */
public abstract class TcpConnection2 implements TimeSource3
{
    /**
     * the current state of the tcp connection: 10000 while running, 10002
     * while lingering after a shutdown, otherwise the error code it was
     * aborted with.
     */
    protected int state;

    /**
     * Both start true and this class never sets them back to true, so closing a side is final.
     */
    private boolean sendOpen;
    private boolean recvOpen;

    /**
     * Last ack and window seen by updateAck; -1 in both means none has been seen yet, which keeps
     * timer 2 at 0 in setLingerTimeout.
     */
    private long lastAck;
    private long lastWindow;
    /**
     * Timer 2 value in ms, 60000 by default; null stops updateAck from touching timer 2.
     */
    private Integer lingerTimeout;

    protected PacketHandler timers;
    /**
     * Number of timer slots; abort sets each index from 0 to timerCount-1 to 0.
     */
    private int timerCount;
    protected MessageFlags settings;

    protected TcpConnection2(PacketHandler t, int _timers, MessageFlags _settings)
    {
        state = 10000;
        sendOpen = true;
        recvOpen = true;
        lastAck = (-1);
        lastWindow = (-1);
        lingerTimeout = (new Integer(60000));
        settings = _settings;
        timers = t;
        timerCount = _timers;
    }

    /**
     * Returns the raw state code, for example 10000 while running.
     */
    public final int getCount()
    {
        return state;
    }

    /**
     * @param irecvOpen true if the receiver should linger after the shutdown
     *
     * @param isendOpen true if the sender still has unacked data
     */
    protected final void startLinger(boolean irecvOpen, boolean isendOpen)
    {
        // Only a running connection starts lingering; later calls, including calls after an abort,
        // do nothing.
        if (state == 10000)
        {
            if (settings.compressed)
            {
                Logger.logLevel("startLinger called with arguments " + irecvOpen + " and "
                        + isendOpen, 15, "tcpimpl");
            }
            state = 10002;
            if (isendOpen)
            {
                if (settings.compressed)
                {
                    Logger.logLevel(settings.label + ": shutdown: Sender still has unacked data.",
                            15, "tcpimpl");
                }
                // The sender gets 5000 ms; when timer 0 fires, setWindow stops it.
                timers.onRange(0, 5000);
            }
            else
            {
                sendOpen = false;
            }
            if (irecvOpen)
            {
                if (settings.compressed)
                {
                    Logger.logFull(settings.label
                           + ": shutdown: Receiver still need to ensure the peer receive its acks.",
                            null, 15, "tcpimpl");
                }
                // The receiver gets 10000 ms through timer 1.
                timers.onRange(1, 10000);
            }
            else
            {
                recvOpen = false;
            }
            // Example: startLinger(false, false) clears both flags and aborts with 40120 at once.
            if (!(sendOpen || recvOpen))
            {
                if (settings.compressed)
                {
                    Logger.logFull(
                            settings.label
                                    + ": shutdown: We abort the connection because we have nothing more to do.",
                            null, 15, "tcpimpl");
                }
                abort(40120);
            }
        }
    }

    protected final void updateAck(long nack, long nwindow)
    {
        // With no linger timeout, timer 2 is left alone and the new values are simply stored.
        if (lingerTimeout != null)
        {
            // Example: updateAck(-1, -1) sets timer 2 to 0 and stores -1 for both values.
            if ((nack == (-1)) && (nwindow == (-1)))
            {
                timers.onRange(2, 0);
            }
            else if (((nack == (-1)) || (nack != lastAck))
                    || ((nwindow == (-1)) || (nwindow != lastWindow)))
            {
                // Rearmed if either value is -1 or has changed. Otherwise it returns before
                // storing, since neither value has changed.
                timers.onRange(2, lingerTimeout.intValue());
            }
            else
            {
                return; // nothing to update.
            }
        }
        lastWindow = nwindow;
        lastAck = nack;
    }

    public void setWindow(int id)
    {
        // Timer events count only while isRunningCode accepts the state; after an abort they are
        // ignored.
        if (StatusMessages.isRunningCode(state))
        {
            switch (id)
            {
                case 0:
                    if (settings.compressed)
                    {
                        Logger.logLevel(
                                settings.label + ": Timeout after shutdown - we will stop sender.",
                                15, "tcpimpl");
                    }
                    sendOpen = false;
                    // A side's timeout aborts only when the other side is already closed, so the
                    // later of the two timers ends the connection.
                    if (!recvOpen)
                    {
                        abort(40120);
                    }
                    break;

                case 1:
                    if (settings.compressed)
                    {
                        Logger.logLevel(settings.label
                                + ": Timeout after shutdown - we will stop receiver.",
                                15, "tcpimpl");
                    }
                    recvOpen = false;
                    if (!sendOpen)
                    {
                        abort(40120);
                    }
                    break;

                case 2:
                    // The user timeout aborts only a connection still at 10000; while lingering,
                    // timer 2 firing has no effect here.
                    if (state == 10000)
                    {
                        if (settings.compressed)
                        {
                            Logger.logLevel(settings.label + ": Timeout user", 15,
                                    "tcpimpl");
                        }
                        abort(40105);
                    }
                    break;
            }
        }
    }

    protected void abort(int why)
    {
        // why must be an error code, and the first error wins: a state that already holds one is
        // never overwritten.
        Assert.checkAssertion(StatusMessages.isErrorCode(why));
        if (!StatusMessages.isErrorCode(state))
        {
            this.state = why;
            sendOpen = false;
            recvOpen = false;
            // Each timer slot is set to 0 so that no pending timer fires after the abort.
            for (int i = 0; i < timerCount; i++)
            {
                timers.onRange(i, 0);
            }
        }
    }

    protected final void setLingerTimeout(Integer _t)
    {
        lingerTimeout = _t;
        // Example: after updateAck(5, 100), setLingerTimeout(30000) sets timer 2 to 30000, while
        // setLingerTimeout(null) sets it to 0 and skips intValue.
        if ((_t == null) || ((lastWindow == (-1)) && (lastAck == (-1))))
        {
            timers.onRange(2, 0);
        }
        else
        {
            timers.onRange(2, lingerTimeout.intValue());
        }
    }

    /**
     * Called when the peer acknowledges our fin while lingering; stops the
     * sender, and aborts the connection if the receiver is stopped as well.
     *
     * @return true if the connection was aborted
     */
    protected final boolean onFinAcked()
    {
        // Acts only while lingering with the sender open, so a repeated ack, or one before
        // startLinger, returns false.
        if (sendOpen && (state == 10002))
        {
            if (settings.compressed)
            {
                Logger.logLevel(settings.label + ": Our fin is acked - we will stop our datasender.",
                        15, "tcpimpl");
            }
            sendOpen = false;
            if (!recvOpen)
            {
                abort(40120);
                return true;
            }
        }
        return false;
    }

    public final void reset()
    {
        // Aborts with 40004; this has no effect if an error code is already stored.
        abort(40004);
    }

    protected final boolean isSendOpen()
    {
        return sendOpen;
    }

    @Override
    public final long currentTimeMillis()
    {
        // Time comes from the current handler, so setHandler changes both the timers and this
        // clock.
        return timers.currentTime();
    }

    public final void setHandler(PacketHandler t)
    {
        timers = t;
    }
}
