package ralretec.com.filmbox.interfaces;

/**
 * Callback with an argument-less success and an error carrying a message.
 */
public interface IPromoServiceListener {
    public void success();
    public void error(String message);
}
