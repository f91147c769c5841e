/*
 * Sums weight arrays from ScaledRateMath samples, giving each newer sample more weight, and maps
 * them through the balancer's policy into a cached result. acceptSample and addSample fold samples
 * into the running sum and drop the cache. computeResult rebuilds it by adding the current weights
 * of the balancer connections bound to this estimator. getEstimate scales the balancer's rate by
 * that result, and takeResult hands the result out and clears the cache.
 */
package prirono;

/**
 * Common code for estimators that merge weighted samples into a result.
 */

public abstract class BaseEstimator
{
    final TaskBalancer balancer;
    /** finalized result, or null. */
    ScaledRateMath result;

    /** accumulated sample weights. */
    private double[] weights;
    /** current weight factor for new samples. */
    private double sampleWeight = 1;

    protected BaseEstimator(TaskBalancer a)
    {
        this.balancer = a;
    }

    /**
     * Whether there is data to estimate from.
     */
    public final boolean hasData()
    {
        // A cached result answers by its own readiness; without one, having stored any weights
        // counts as having data.
        return result != null ? result.isReady() : weights != null;
    }

    public abstract int getCount();

    final void acceptSample(ScaledRateMath sample)
    {
        if (sample.isReady())
            return;
        // Each new sample makes the cached result stale.
        result = null;
        double[] ws = sample.computeWeights(sampleWeight);
        if (ws != null)
        {
            if (weights == null)
                weights = ws;
            else
                for (int i = 0; i < ws.length; ++i)
                    weights[i] += ws[i];
            // newer samples weigh more; rescale before the factor grows too large
            if ((sampleWeight *= 1.2) >= 1E3)
            {
                // The factor grows by 1.2 per accepted sample, so it passes 1000 after 38 samples
                // (1.2^38 ≈ 1021). Dividing every stored weight by it and restarting at 1 keeps
                // their ratios while bounding the numbers.
                for (int i = 0; i < weights.length; ++i)
                    weights[i] /= sampleWeight;
                sampleWeight = 1;
            }
        }
    }

    private ScaledRateMath computeResult()
    {
        if (result == null)
        {
            double[] w = this.weights;
            WorkQueueConnection[] cspData = balancer.connections;
            for (int i = 0; i < cspData.length; ++i)
                if (cspData[i] != null && cspData[i].context == this)
                {
                    // Connections bound to this estimator add their current weights at the same
                    // factor, and the sum is built in the connection's fresh array.
                    double[] wi = cspData[i].rateControl
                            .computeWeights(sampleWeight);
                    if (wi == null)
                        ;
                    else if (w == null)
                        w = wi;
                    else
                        for (int j = 0; j < wi.length; ++j)
                            wi[j] += w[j];
                    if (wi != null)
                        w = wi;
                }
            result = balancer.policy.map(this, w);
        }
        return result;
    }

    public final int getEstimate(boolean triedAnyway)
    {
        int estimate = balancer.rate;
        // Without data, a caller that tried anyway gets the rate divided by 375; for example, 7500
        // gives 20. Otherwise the rate is scaled by the computed result.
        return triedAnyway && !hasData() ? estimate / 375
                : computeResult().scaleValue(estimate);
    }

    final void addSample(WorkQueueConnection con)
    {
        Assert.verify(con.context == this);
        acceptSample(con.rateControl);
    }

    final ScaledRateMath takeResult()
    {
        ScaledRateMath result = computeResult();
        if (result == null)
            result = balancer.policy.map(this, null);
        // Clearing the cache makes the next computeResult rebuild from the current weights and
        // connections.
        this.result = null;
        return result;
    }

    protected void onSample(WorkQueueConnection check)
    {
    }

    protected boolean accepts(WorkQueueConnection check)
    {
        return true;
    }

    protected abstract void setActive(boolean active);

    @Override
    public abstract String toString();
}
