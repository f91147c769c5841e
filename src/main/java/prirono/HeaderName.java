package prirono;

import prirono.collect.util.HashMap;
import prirono.util.CharsetUtil;

/**
 * Represents a HTTP header field name, compared case-insensitively. This is an
 * immutable value.
 */
public final class HeaderName
{
    /**
     * The lock and the cache must stay declared above the interned constants below, because static
     * fields start in textual order and intern would otherwise see null.
     */
    private static final Monitor cacheLock = Monitor.create("HeaderName cache");
    /**
     * Each interned name takes up to three entries, which the initial capacity of 64*3 reflects.
     */
    private static final HashMap cache = new HashMap(64*3);

    /**
     * The first call for a string creates the instance; later calls with the same string return
     * that same instance.
     */
    public static HeaderName intern(final String value)
    {
        synchronized (cacheLock)
        {
            HeaderName retval = (HeaderName) cache.get(value);
            if (retval == null)
            {
                retval = new HeaderName(value);
                cache.put(value, retval);
                // Also stores the instance under the primary key, and weakly under the secondary
                // key, so the cache maps those keys to this name as well.
                cache.put(CharsetUtil.primaryKey(value), retval);
                cache.putWeak(CharsetUtil.secondaryKey(value), retval);
            }
            return retval;
        }
    }

    /** Authorization: header field name in HTTP. */
    public static final HeaderName AUTHORIZATION = intern("Authorization");

    /** Cache-Control: header field name in HTTP. */
    public static final HeaderName CACHE_CONTROL = intern("Cache-Control");

    /** Connection: header field name in HTTP. */
    public static final HeaderName CONNECTION = intern("Connection");

    /** Content-Encoding: header field name in HTTP. */
    public static final HeaderName CONTENT_ENCODING = intern("Content-Encoding");

    /** Content-Length: header field name in HTTP. */
    public static final HeaderName CONTENT_LENGTH = intern("Content-Length");

    /** Content-Range: header field name in HTTP. */
    public static final HeaderName CONTENT_RANGE = intern("Content-Range");

    /** Content-Type: header field name in HTTP. */
    public static final HeaderName CONTENT_TYPE = intern("Content-Type");

    /** Date: header field name in HTTP. */
    public static final HeaderName DATE = intern("Date");

    /** Expect: header field name in HTTP. */
    public static final HeaderName EXPECT = intern("Expect");

    /** Expires: header field name in HTTP. */
    public static final HeaderName EXPIRES = intern("Expires");

    /** Host: header field name in HTTP. */
    public static final HeaderName HOST = intern("Host");

    /** Location: header field name in HTTP. */
    public static final HeaderName LOCATION = intern("Location");

    /** Pragma: header field name in HTTP. */
    public static final HeaderName PRAGMA = intern("Pragma");

    /** Proxy-Authenticate: header field name in HTTP. */
    public static final HeaderName PROXY_AUTHENTICATE = intern("Proxy-Authenticate");

    /** Proxy-Authorization: header field name in HTTP. */
    public static final HeaderName PROXY_AUTHORIZATION = intern("Proxy-Authorization");

    /** Server: header field name in HTTP. */
    public static final HeaderName SERVER = intern("Server");

    /** Transfer-Encoding: header field name in HTTP. */
    public static final HeaderName TRANSFER_ENCODING = intern("Transfer-Encoding");

    /** User-Agent: header field name in HTTP. */
    public static final HeaderName USER_AGENT = intern("User-Agent");

    /**
     * Proxy-Connection: header field name in HTTP.
     */
    public static final HeaderName PROXY_CONNECTION = intern("proxy-connection");

    /**
     * Returned by lookup for a null name; its name is the string "null".
     */
    private static final HeaderName EMPTY = intern("null");

    /**
     * The name of this header field. This string could be used in later
     * calls to {@link #lookup(String)} to again obtain this object.
     */
    public final String name;

    private final int hash;

    /**
     * Hash of the lower-cased characters, so names differing only in case hash alike. Example: "A"
     * gives 7*113 + 97 = 888, XOR 65536 for length 1 = 66424.
     */
    private int hashName(String _name)
    {
        int local = 113;
        for (int i = 0; i < _name.length(); i++)
        {
            final int interim = 7 * local + Character.toLowerCase(_name.charAt(i));
            local = interim;
        }
        // Mixes in the length, swapped by 16 bits, so the length also affects the high bits of the
        // hash.
        return ((_name.length() >> 16) | (_name.length() << 16)) ^ local;
    }

    /**
     * Obtains a HeaderName object corresponding to a field name string. The
     * object carries a pre-computed case-insensitive hash. Cached instances
     * are returned where available.
     *
     * @param _name a String with no line delimiters. This method will trim
     * whitespaces from it.
     *
     * @return a HeaderName object which will have the same case-insensitive
     * hash value as _name, if this object is used as a key in a map.
     */
    public static HeaderName lookup(final String _name)
    {
        if (_name == null)
        {
            Logger.logLevel("Header name is null", 5, "HTTP");
            return EMPTY;
        }
        final HeaderName result;
        // Trimmed before both the cache read and construction, so surrounding whitespace changes
        // neither name nor hash.
        final String n = _name.trim();
        // Only the cache read is locked. A miss returns a new uncached instance each time, so
        // instances must be compared with equals, not ==.
        synchronized (cacheLock){result = (HeaderName) cache.get(n);}
        if (result != null)
        {
            return result;
        }
        return new HeaderName(n);
    }

    /**
     * @return the case-insensitive hash value for this object suitable for
     * hash based maps.
     */
    @Override
    public int hashCode()
    {
        return hash;
    }

    private HeaderName(String _name)
    {
        name = _name;
        // The hash is computed once, which is sound because name is final.
        hash = hashName(_name);
    }

    /**
     * Compares the name of this HeaderName with that of another. This is a
     * case-insensitive comparison.
     *
     * @param other the HeaderName that is used for comparison
     *
     * @return true if the other HeaderName has the same name, ignoring case.
     */
    public boolean sameName(HeaderName other)
    {
        // The hash is compared first as a cheap reject. A null argument throws here; equals
        // filters null through instanceof.
        return (other.hash == hash) && (name.equalsIgnoreCase(other.name));
    }

    /**
     * {@inheritDoc}. The returned string is the name of this header field.
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Compares the equality of this HeaderName with another, using
     * {@link #sameName(HeaderName)}; case is ignored.
     *
     * @param other the object that is used for comparison
     *
     * @return true if the other object is a HeaderName with the same name.
     */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof HeaderName) && sameName((HeaderName) other);
    }
}
