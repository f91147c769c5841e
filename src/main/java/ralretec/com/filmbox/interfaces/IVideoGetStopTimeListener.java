package ralretec.com.filmbox.interfaces;

public interface IVideoGetStopTimeListener {
    /**
     * Callback delivering an int time on success or an error message string.
     */
    void success(int time);
    void error(String errorMsg);
}
