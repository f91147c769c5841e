/*
 * Thrown when HTTP message text fails to parse, such as a bad start line.
 */
package prirono;

public class HttpParseException extends prirono.util.ChainedException
{
    public HttpParseException(String text)
    {
        super(text);
    }
}
