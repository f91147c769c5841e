package prirono.syncexec2;

/* marker interface: a status that a component without runner handles itself */
public interface ResolvedStatus {
}
