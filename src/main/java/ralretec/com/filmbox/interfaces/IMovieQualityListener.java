package ralretec.com.filmbox.interfaces;

/**
 * Callback reporting a String id on success, or an argument-less error.
 */
public interface IMovieQualityListener {
    public void Success(String id);
    public void Error();
}
