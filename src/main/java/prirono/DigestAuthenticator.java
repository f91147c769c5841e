/*
 * Builds HTTP Digest authentication hashes in one shared DigestBuffer: computeHa1 hashes username,
 * realm and password joined by colons, and writeDigestInput derives HA2 from method, URI and, for
 * auth-int, a body hash, then writes the final response input. Every step writes into the same
 * buffer, so calls on one instance must run one at a time.
 */
package prirono;

public final class DigestAuthenticator 
{
    final DigestBuffer buffer = DigestFactory.create();

    void writeDigestInput
	(HttpRequestHeader request,
	 byte[] ha1,
	 String uri,
	 String nonce,
	 String nonceCount,
	 String clientNonce,
	 String qop) 
    {
	byte[] entityHash;
	// For auth-int the body is written and hashed first, so its hash exists before the method and
	// URI go into the buffer.
	if ("auth-int".equals(qop)) {
	    request.getBody()
		.writeTo(buffer);
	    entityHash = buffer.digest();
	}
	else 
	{
	    entityHash = null;
	}
	writeUtf8(buffer, request.getMethod());
	buffer.writeByte(':');
	writeUtf8(buffer, uri);
	if (entityHash != null) {
	    buffer.writeByte(':');
	    writeHex(buffer, entityHash);
	}
	byte[] ha2 = buffer.digest();
	
	writeHex(buffer, ha1);
	buffer.writeByte(':');
	writeUtf8(buffer, nonce);
	if (qop != null) {
	    buffer.writeByte(':');
	    writeUtf8(buffer, nonceCount);
	    buffer.writeByte(':');
	    writeUtf8(buffer, clientNonce);
	    buffer.writeByte(':');
	    writeUtf8(buffer, qop);
	}
	// The input ends with HA2 in hex and is left in the buffer undigested: HA1:nonce:HA2 without
	// qop, HA1:nonce:nc:cnonce:qop:HA2 with it.
	buffer.writeByte(':');
	writeHex(buffer, ha2);
    }

    /*
     * Write hexadecimal
     */
    private static void writeHex(prirono.util.ByteSink buffer, byte[] bytes) {
	for (byte b : bytes) {
	    // Each byte gives two lowercase hex digits, high nibble first.
	    buffer.writeByte(hexDigit(b >> 4));
	    buffer.writeByte(hexDigit(b));
	}
    }

    /*
     * Compute the digest of username, realm and password bytes
     */
    byte[] computeHa1
	(/* readonly */ String undigestedUsername, 
	 /* readonly */ String realm, 
	 byte[] passwordBytes)
    {
	writeUtf8(buffer, undigestedUsername);
	buffer.writeByte(':');
	writeUtf8(buffer, realm);
	buffer.writeByte(':');
	buffer.writeBytes(passwordBytes);
	return buffer.digest();
    }

    /**
     * Compute the digest of username, realm and the UTF-8 encoded password.
     *
     * @param password the password
     * @return the digest
     */
    public byte[] computeHa1ForPassword
	(/* readonly */ String undigestedUsername, 
	 /* readonly */ String realm, 
	 /* readonly */ String password) 
    {
	// The password becomes UTF-8 bytes here; computeHa1 itself takes raw bytes.
	return computeHa1(undigestedUsername, realm, prirono.util.Utf8.encode(password));
    }

    /*
     * Write UTF-8 encoded string
     */
    private static void writeUtf8(prirono.util.ByteSink buffer, String string) {
	buffer.writeBytes(prirono.util.Utf8.encode(string));
    }

    private static int hexDigit(int value) {
	// Masking to four bits undoes sign extension: byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 15 is
	// 10, giving 'a'; -93 & 15 is 3, so the pair is "a3".
	value &= 15;
	return value < 10 ? '0' + value : 'a' - 10 + value;
    }

}
