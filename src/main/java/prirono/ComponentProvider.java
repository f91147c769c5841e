/*
 * Supplies a channel writer built around a given finisher action.
 */
package prirono;

public interface ComponentProvider {
    public ChannelWriter createComponent(prirono.syncexec2.Action finisher);
}
