/*
 * Callback taking an HttpRequest context through its single onStatus method.
 */
package prirono;

public interface StatusListener {
    void onStatus(HttpRequest context);
}
