package prirono;

/**
 * Statistics of a TaskBalancer's task ratios; the balancer holds none unless one is attached.
 */
final class RatioStats {
}
