/*
 * Gives platform socket factories a common abstract base over SocketFactory, adding no members.
 */
package prirono.platform;

import prirono.SocketFactory;

public abstract class PlatformSocketFactory
  extends SocketFactory
{}
