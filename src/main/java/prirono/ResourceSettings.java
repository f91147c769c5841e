package prirono;

/**
 * A set of properties describing how a resource may be provisioned.
 */
public final class ResourceSettings
{

    /**
     * The name of the resource.
     */
    public final String name;

    /**
     * current size, never more than {@link #max}.
     */
    public final long current;

    /**
     * maximal size which can be used.
     */
    public final long max;

    /**
     * the percentage by which the resource is allowed to change from its
     * current state.
     */
    public final int changePercentage;

    /**
     * the speed in bytes per second by which the resource is allowed to
     * change from its current state.
     */
    public final long changeRate;

    /**
     * Holds reserved, used and extra in that order, and the constructor keeps them at reserved >=
     * used >= extra.
     */
    private final int[] priorities = new int[3];

    /**
     * @param _min_current current size; negative values are replaced by 0
     * @param _reserved priority when under the reserve
     * @param _setAt priority when in use
     * @param _above priority when above the reserve
     * @param _max maximum which can be used
     * @param _changePercentage expressing the maximal change which can be
     * made based on the previous capacity.
     * @param _changeRate speed in bytes per second by which the resource can
     * be changed from the previous capacity.
     */
    public ResourceSettings(String _name, long _min_current, int _reserved, int _setAt,
            int _above, long _max, int _changePercentage, long _changeRate)
    {
        name = _name;
        if (_min_current < 0)
        {
            Logger.logLevel(
                    "set(...): invalid value _reserved: " + _min_current, 5,
                    "ResUser2C");
            _min_current = 0;
        }
        // Out-of-order priorities are sorted in descending order, for example reserved=1, used=3,
        // extra=2 becomes 3, 2, 1.
        if ((_reserved < _setAt) || (_setAt < _above))
        {
            Logger.logLevel("set(...): Invalid priorities: reserved=" + _reserved + ", used="
                    + _setAt + ", extra=" + _above, 5, "ResUser2C");
            // sort the three priorities so that reserved >= used >= extra
            final int low;
            // low ends up as the smaller of reserved and extra, and _above as the larger.
            if (_reserved < _above)
            {
                low = _reserved;
            }
            else
            {
                low = _above;
                _above = _reserved;
            }
            // _reserved takes the largest of the three; _above keeps the middle candidate.
            if (_above < _setAt)
            {
                _reserved = _setAt;
            }
            else
            {
                _reserved = _above;
                _above = _setAt;
            }
            // Splits the remaining two so that _setAt >= _above.
            if (_above < low)
            {
                _setAt = low;
            }
            else
            {
                _setAt = _above;
                _above = low;
            }
        }
        // Negative max, percentage and rate are logged and clamped to 0 rather than rejected.
        if (_max < 0)
        {
            Logger.logLevel("set(...): invalid value _max: " + _max, 5, "ResUser2C");
            _max = 0;
        }
        if (_changePercentage < 0)
        {
            Logger.logLevel("set(...): invalid value _changePercentage: " + _changePercentage,
                    5, "ResUser2C");
            _changePercentage = 0;
        }
        if (_changeRate < 0)
        {
            Logger.logLevel("set(...): invalid value _changeRate: " + _changeRate, 5,
                    "ResUser2C");
            _changeRate = 0;
        }
        // current is clamped to max after both were made non-negative, for example current 500
        // with max 200 gives 200.
        current = Math.min(_max, _min_current);
        max = _max;
        changePercentage = _changePercentage;
        changeRate = _changeRate;

        priorities[0] = _reserved;
        priorities[1] = _setAt;
        priorities[2] = _above;
    }

    public ResourceSettings(String _name, long _min_current, int _baselinePriority, long _max)
    {
        // Baseline 1000 gives priorities 1500, 1000 and 500, a 25 percent change limit and 1000000
        // bytes per second. Values near the int limits overflow and are then reordered by the
        // sort.
        this(_name, _min_current, _baselinePriority + 500, _baselinePriority,
                _baselinePriority - 500, _max, 25, 1000000);
    }
}
