package ralretec.com.filmbox.interfaces;

/**
 * Callback with one success method that receives a single String.
 */
public interface ITicketListener {
    public void success(String t);
}
