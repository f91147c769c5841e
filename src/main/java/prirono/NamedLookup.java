package prirono;

/**
 * Takes the HTTP requests whose query it knows.
 */
public interface NamedLookup
{
    int indexOf(String query);

    void accept(HttpRequest request);
}
