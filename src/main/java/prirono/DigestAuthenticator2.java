package prirono;

/**
 * Pre-emptive HTTP Digest authorization for "octodigest:" URIs (RFC 2617, MD5, qop=auth). No
 * challenge comes first, so the nonce is the client's clock time; the realm is given or empty.
 */
public final class DigestAuthenticator2 {
    private final TimeSource clock;
    private final String username;
    private final String realm;
    private final String password;

    DigestAuthenticator2(TimeSource clock, String username, String password) {
        this(clock, username, "", password);
    }

    /** The parts are in the order of the RFC 2617 A1 value: username, realm, password. */
    DigestAuthenticator2(TimeSource clock, String username, String realm, String password) {
        this.clock = clock;
        this.username = username;
        this.realm = realm;
        this.password = password;
    }

    /** Sets the Authorization header of the request. */
    void authorize(HttpRequestHeader header) {
        final DigestAuthenticator digest = new DigestAuthenticator();
        final String nonce = Long.toString(clock.currentTime());
        final String clientNonce = Long.toHexString(RandomSource.getInstance().getRandom().nextLong());
        final String nonceCount = "00000001";
        final String uri = header.getPath();
        digest.writeDigestInput(header, digest.computeHa1ForPassword(username, realm, password),
                uri, nonce, nonceCount, clientNonce, "auth");
        final byte[] response = digest.buffer.digest();
        final StringBuilder hex = new StringBuilder(response.length * 2);
        for (byte b : response) {
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        header.setHeaderValue(HeaderName.AUTHORIZATION, "Digest username=\"" + username
                + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", qop=auth, nc=" + nonceCount + ", cnonce=\"" + clientNonce
                + "\", response=\"" + hex + "\"");
    }
}
