package prirono;

/**
 * NetworkStats is a specialized collection of variables that can be used for building metrics for networks.
 */

public final class NetworkStats extends ScopedConnector {
  /**
   * Each tunnel is registered by name when the object is built. The flag literals are passed as
   * given; the ones above 32 bits need the long suffix.
   */
  final Schedulable bandwidthEst = openTunnel("bandwidthEst", 0x100000044L);
  final Schedulable latencyEst = openTunnel("latencyEst", 0x24);
  final Schedulable noiseEst = openTunnel("noiseEst", 0x24);

  final Schedulable runlength = openTunnel("runlength", 0x100000064L);
  final Schedulable runlengthT = openTunnel("runlengthT", 0x100000024L);
  final Schedulable pendingItems = openTunnel("pendingItems", 4);
  final Schedulable pendingBytes = openTunnel("pendingBytes", 0x64);
  /**
   * doneBytes and singlets start at 0 instead of undefined.
   */
  final Schedulable doneBytes = openChannel("doneBytes", 0x74, 0);
  final Schedulable timeouts = openTunnel("timeouts", 4);
  final Schedulable singlets = openChannel("singlets", 0x100000004L, 0);

  NetworkStats(final ScopedConnector src) {
    super(src);
  }
}
