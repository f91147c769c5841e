package com.prirono.android.client;

/**
 * Told the loopback port of the engine's API once the engine has announced it.
 */
public interface PrironoPortListener {
    void onPortBound(int port);
}
