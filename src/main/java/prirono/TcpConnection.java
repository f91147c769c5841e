/*
 * Stream connection to an EndPoint that adds reading, writing, connecting, option setting and
 * closing to Link.
 */
package prirono;

import java.io.IOException;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
   A connection to an EndPoint.
 */
public interface TcpConnection extends Link
{
	Object setOption(int aKey, Object aValue);
	EndPoint remoteAddress();
	int readInto(DataReader reader) throws IOException;
	int write(OctoBuffer buffer, int apos) throws IOException;
	boolean connect2(EndPoint anEndPoint) throws IOException;
	void close() throws IOException;
	boolean ready() throws IOException;
}
