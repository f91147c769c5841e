package ralretec.com.filmbox.interfaces;

/**
 * Callback with two Boolean notifications, one for success and one for opened.
 */
public interface ILoginAndPromoListener {
    public void Success(Boolean isSuccess);
    public void Opened(Boolean isOpened);
}
