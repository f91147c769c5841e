package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;

public final class SocketDrainUtil {

	/**
	 * Reads chunks of at most 10000 bytes. A read of 0 returns false, meaning more must wait. A
	 * negative read shuts r down and returns true.
	 */
	private static boolean drain(final PacketBase r,
            final OctoBuffer buffer) {
		while (true) {
			buffer.reset();
			final int a = r.readUpTo(buffer,
			        Math.min(10*1000, buffer.readVarInt()));
			if (a == 0) {
				return false;
            }
            if (a < 0) {
                break;
            }
        }
        r.requestShutdown();
        return true;
    }

    public static void start(final PacketBase r,
            final OctoBuffer buffer) {
		r.shutdown();
		// If draining cannot finish now, a drain task is scheduled 10000 ms ahead. It is wrapped
		// once as the cancel task, and a close action is set to pick up with the same buffer.
		if (!r.isFinished() && !drain(r, buffer)) {
			final SyncTSComponent component = r.getComponent();
			final Runnable t = TaskFactory.createDrainTask(r);
			component.scheduleAfterDelay(10 * 1000, t);
			r.runOrDefer(component.wrapOnce(t));
			component.attach(r);
			// The close task is installed as the read handler.
			r.installReadHandler(new CloseTask2(r, buffer)::run);
        }
    }

    static boolean drainCheck(final PacketBase r,
            final OctoBuffer buffer) {
        return drain(r, buffer);
    }

    public static void startSocket(final PeerSocket w) {
        if (w instanceof PacketBase) {
            start((PacketBase) w, new OctoBuffer());
        } else {
            // Sockets that are not PacketBase are shut down at once, without draining.
            w.requestShutdown();
        }
    }
}
