package prirono.syncexec2;

/* marker interface: something that can hold back the completion of a shutdown */
public interface Preventable {
}
