/*
 * Passes the current state of the owning SSL start connection's session to that connection's
 * handleResult.
 */
package prirono;

public class DispatchTask5 implements Runnable
{
	final ConnectTask6 owner;

	DispatchTask5(ConnectTask6 a)
	{
		owner = a;
	}

	@Override
	public void run()
	{
		ConnectTask6.ownerOf(owner).handleResult(SslStartConnection.getSession(ConnectTask6.ownerOf(owner)).getState());
	}
}
