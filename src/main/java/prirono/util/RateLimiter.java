/*
 * Counts calls to tryAcquire from the first call after construction or reset, and measures them
 * against a window in milliseconds.
 */
package prirono.util;

import prirono.SystemClock4;

public final class RateLimiter implements Limiter 
{

  public void reset () {
    startTime = -1;
  }
  
  
  public RateLimiter (int windowMillis, int maxCount) {
    this.windowMillis = windowMillis;
    this.maxCount = maxCount;
    reset ();
  }

 
  private long startTime;
  
  private int count;
  
  private final int windowMillis; 

  private final int maxCount;
  

  public boolean tryAcquire () {
    boolean result = true;
    if (startTime == -1) {
      startTime = SystemClock4.currentMillis ();
      count = 1;
    }
    else {
      count++;
    }
    // The result is true only once at least maxCount calls have been counted and windowMillis have
    // passed since the first. With maxCount 3 and a window of 1000, the third call returns true
    // only if it comes 1000 ms or more after the first.
    if (count < maxCount || startTime + windowMillis > SystemClock4.currentMillis ()) {
      result = false;
    }
    return result;
  }
  
  
}
