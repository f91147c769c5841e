/*
 * Redeclares ByteSink's three write methods, each returning int.
 */
package prirono.util;

public interface ByteReader extends ByteSink {

	@Override
	int writeByte(int b);

	@Override
	int write(byte[] buffer, int offset, int len);

	@Override
	int write(byte[] buffer);

}
