package prirono;

/**
 * Told the id that the client reports on opening a stream, e.g. the auth id to authenticate.
 */
public interface LanguageListener
{
    void onLanguageChanged(String id);
}
