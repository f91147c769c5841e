/*
 * Keeps a URI's path and its query parameters in a map. The string constructor splits and
 * URL-decodes them, and toString form-encodes them back behind the path. Equality and hashing
 * cover both parts.
 */
package prirono;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import prirono.collect.util.HashMap;
import prirono.collect.util.MMapIterator;
import prirono.util.ChainedException;
import prirono.util.CharArray;
import prirono.util.FormCodec;

/**
 * The path part of a URI, with the parameters of its query as attributes.
 */
public final class ParsedUri
{
    private final String path;
    private final HashMap params;

    public ParsedUri()
    {
        // The default is the root path with no parameters.
        this("/", new HashMap());
    }

    public ParsedUri(String path, HashMap params)
    {
        this.path = path;
        this.params = params;
    }

    public ParsedUri(ParsedUri other)
    {
        // The copy gets a map of its own, filled by putAll.
        this(other.path, new HashMap());
        params.putAll(other.params);
    }

    /**
     * Splits "path?a=1&b=2" at the first '?'; a parameter without '=' gets the empty value.
     */
    public ParsedUri(String uri)
    {
        // Only the first '?' splits, so later ones stay in the query: "p?a=%41&&b=x?y" gives path
        // "p", a as "A" and b as "x?y", and the empty piece between the ampersands is skipped.
        int q = uri.indexOf('?');
        this.path = q < 0 ? uri : uri.substring(0, q);
        this.params = new HashMap();
        if (q < 0)
            return;
        for (String pair : uri.substring(q + 1).split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            // Splitting on '&' and on the first '=' happens before decoding, so an encoded %26 or
            // %3D stays inside its key or value.
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s)
    {
        try {
            // Also turns '+' into a space; a bad escape such as %G1 raises
            // IllegalArgumentException.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape is kept as written.
            return s;
        }
    }

    public String getPath()
    {
        return path;
    }

    public boolean hasAttribute(String key)
    {
        // True also for a parameter given without '=', whose value is the empty string.
        return params.get(key) != null;
    }

    public String getAttribute(String key) throws ChainedException
    {
        String r = getAttributeOrDefault(key, null);
        if (r == null)
            throw new ChainedException("A '" + key + "' parameter is required in " + this);
        return r;
    }

    public String getAttributeOrDefault(String key, String defaultValue)
    {
        Object r = params.get(key);
        // A value that is not a String yields the default.
        return r instanceof String ? (String) r : defaultValue;
    }

    @Override
    public String toString()
    {
        CharArray out = new CharArray();
        out.appendString(path);
        char sep = '?';
        // Parameters follow the map's iteration order, so the text may differ from the string that
        // was parsed.
        for (MMapIterator it = params.mapIterator(); it.hasNext2();) {
            String value = (String) it.nextValue();
            out.appendChar(sep);
            FormCodec.DEFAULT.encode(out, (String) it.current()).appendChar('=');
            FormCodec.DEFAULT.encode(out, value);
            sep = '&';
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ParsedUri && path.equals(((ParsedUri) other).path)
            && params.equals(((ParsedUri) other).params);
    }

    @Override
    public int hashCode()
    {
        return path.hashCode() + params.hashCode();
    }
}
