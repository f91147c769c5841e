package ralretec.com.filmbox.interfaces;

/**
 * Callback with a single argument-less success method and no error method.
 */
public interface IPlayListServiceListener {
    public void success();
}
