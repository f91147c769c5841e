package prirono;

import java.util.concurrent.atomic.AtomicReference;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.LongCounter;

/**
 * The figures NtpClock keeps about its synchronisation, for the component it runs on.
 */
public final class OctoTimeSettings {
    final SyncTSComponent component;
    final LongCounter syncCount = new LongCounter();
    final LongCounter osTimeGood = new LongCounter();
    final LongCounter halfWindow = new LongCounter();
    final LongCounter slope = new LongCounter();
    // The note of the last fit, on how its bounds were solved.
    final AtomicReference quality = new AtomicReference();
    final LongCounter transientAdjust = new LongCounter();
    final LongCounter fitSpan = new LongCounter();
    final LongCounter octoTime = new LongCounter();
    final LongCounter osTime = new LongCounter();
    final LongCounter roundTrip = new LongCounter();
    final LongCounter offsetDrift = new LongCounter();
    final LongCounter osOffset = new LongCounter();
    final LongCounter errorBound = new LongCounter();
    final LongCounter delayStats = new LongCounter();
    final LongCounter adjustStats = new LongCounter();

    OctoTimeSettings(SyncTSComponent component) {
        this.component = component;
    }
}
