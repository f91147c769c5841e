/*
 * Callback interface that receives a single Integer value.
 */
package prirono;

public interface ValueListener {
    void onValue(Integer value);
}
