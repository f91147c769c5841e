package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Creates a component handle for an address entry.<p>
 *
 */
public interface ComponentFactory3 {
  ComponentHandle create(SyncTSComponent entry,AddressEntry title);
}
