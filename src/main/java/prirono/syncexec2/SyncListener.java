package prirono.syncexec2;

/* marker interface: something that is told when a clock has synchronised */
public interface SyncListener {
}
