/*
 * Task that withdraws itself from the socket's tasks and from the healer's completions, then makes
 * the socket the healer's handler.
 */
package prirono;

public class SocketMoveTask implements Runnable
{
    final IntercomAddress owner;
    private final ConnectionHandler socket;
    private final HandlerSocket healer;

    SocketMoveTask(IntercomAddress p_owner,ConnectionHandler socket,HandlerSocket healer)
    {
        owner = p_owner;
        this.socket=socket;
        this.healer=healer;
    }

    public void run()
    {
        socket.withdrawTask(this);
        healer.removeCompletion(this);
        healer.setHandler(socket);
    }
}
