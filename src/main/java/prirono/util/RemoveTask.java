/*
 * When run, removes the stored item from the stored map; toString names both.
 */
package prirono.util;

public class RemoveTask implements Runnable {

    private final prirono.collect.util.BaseMap target;
    private final Object item;

    RemoveTask(prirono.collect.util.BaseMap p_target, Object p_item) {
        target = p_target;
        item = p_item;
    }

    @Override
    public void run() {
        target.remove(item);
    }

    @Override
    public String toString() {
        return "arRemove in " + target + " with " + item;
    }
}
