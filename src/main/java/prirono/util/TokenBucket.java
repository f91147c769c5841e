/*
 * Adds rate × elapsed time ÷ 8000 tokens on each advance and carries the sub-token remainder in
 * fraction. Growth stops at cap, and a finite reserve limits the total ever added; Long.MAX_VALUE
 * means there is no reserve limit. consume can drive tokens negative.
 */
package prirono.util;

import prirono.TimeSource3;

/**
 * Accumulates tokens over time at the given rate, up to a cap.
 */
public final class TokenBucket {

  private int fraction;
  private long reserve = 0;// Could be MAX_VALUE to indicate that there is no limit.
  private long tokens = 0;
  private long cap = 0;
  private final TimeSource3 clock;
  // The rate of the bucket.
  private long rate;
  private long lastTime;

  public TokenBucket(final TimeSource3 clock, final long rate, final boolean unlimited, final long cap) {
    this.clock = clock;
    this.rate = rate;
    this.cap = cap;
    if (unlimited) {
      reserve = Long.MAX_VALUE;
    }
    // Starting an hour before time zero makes the first advance see a long interval.
    lastTime = -3600000L;
  }

  public long getTokens() {
    return tokens;
  }

  public void refresh() {
    advanceTo(clock.currentTimeMillis());
  }

  public void advanceTo(final long now) {
    if (lastTime != now) {
      long newFraction;
      final long deltaTime = now - lastTime;
      final long product = rate * deltaTime;
      // If the product overflows, the accumulator saturates at Long.MAX_VALUE.
      if (rate != 0 && (product < 0 || product / rate != now - lastTime)) {
        newFraction = Long.MAX_VALUE;
      } else {
        newFraction = fraction + product;
        if (newFraction < product) newFraction = Long.MAX_VALUE;
      }
      lastTime = now;
      // For example, rate 3 over 3000 ms with fraction 500 gives 9500: 1 token is added and 1500
      // carries over.
      fraction = (int) (newFraction % 8000L);
      long tokensToAdd = newFraction / 8000L;
      // Reaching cap, or an overflowing sum, clamps the addition to what fills cap and drops the
      // remainder.
      if (tokens + tokensToAdd >= cap || tokens + tokensToAdd < tokens) {
        tokensToAdd = Math.max(0, cap - tokens);
        fraction = 0;
      }
      // Only the remaining reserve can be added. A reserve of Long.MAX_VALUE is never decremented.
      if (tokensToAdd >= reserve) {
        tokens += reserve;
        reserve = 0;
        fraction = 0;
      } else {
        tokens += tokensToAdd;
        if (reserve != Long.MAX_VALUE) {
          reserve -= tokensToAdd;
        }
      }
    }
  }

  public void consume(final long length) {
    tokens -= length;
  }

  public void setTokens(final long tokens1) {
    tokens = tokens1;
  }
}
