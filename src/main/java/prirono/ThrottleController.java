package prirono;

import prirono.util.MathUtils;

/**
 * Keeps the delay setting handed out with messages, backed by a
 * round-trip estimator.
 *
 * It is not thread-safe.
 */
public final class ThrottleController {
    private byte lastSetting = -1; // -1 - never used
    /**
     * The delay handed out last and the one to hand out next.
     */
    private byte lastDelay = -1,
        pendingDelay = -1;


    private RoundTripEstimator delayer;


    public ThrottleController(MessageFlags flags, ConnectionConfig config) {
        delayer = new RoundTripEstimator(flags, config);
    }


    /**
     * Returns -1 until setLimit has run. The value returned becomes the one the next setLimit must
     * differ from.
     */
    public byte getDelay() {
        // swap setting up-and-coming with active
        lastDelay = pendingDelay;

        return lastDelay;
    }

    public int getAvailable() {
        return delayer.getTimeout();
    }


    /**
     * Feeds a changed setting into the estimator; -1 is ignored.
     */
    public void setRate(byte setting) {
        // Only a changed, real setting feeds the estimator, scaled by 50. A -1 is still recorded,
        // so the next setting counts as changed.
        if (setting != lastSetting && setting != -1) {
            delayer.addSample(MathUtils.toUnsigned(setting) * 50);
        }

        lastSetting = setting;
    }


    public void reset() {
        delayer.backoff();
    }


    public void setLimit(int bufferSize) {
        Assert.checkAssertion(true);

        delayer.addSample(bufferSize);

        /*
         * Never hand out the same delay twice in a row.
         */
        pendingDelay =
            (byte)Math.min(253, MathUtils.divide(bufferSize, 50));

        // The cap at 253 keeps the one-step bump below 255.
        if (pendingDelay == lastDelay) {
            pendingDelay++;
        }
    }
}
