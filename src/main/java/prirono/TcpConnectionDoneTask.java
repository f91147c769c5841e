package prirono;

/**
 * Runs when one test of a TcpConnectionGroup has closed. A test that got through enables its
 * transport and leaves its client info; the last one to close ends the group and wakes the
 * examiner.
 */
final class TcpConnectionDoneTask implements Runnable {

    private final TcpConnectionGroup group;
    private final int index;
    private final XmlExportable test;
    private final int transport;

    TcpConnectionDoneTask(TcpConnectionGroup group, int index, XmlExportable test, int transport) {
        this.group = group;
        this.index = index;
        this.test = test;
        this.transport = transport;
    }

    @Override
    public void run() {
        if (test.isActive()) {
            TcpConnectionGroup.getEnabledFlags(group)[transport] = true;
            TcpConnectionGroup.getClientInfoArray(group)[index] = test.toXml();
        }
        int left = TcpConnectionGroup.getCount(group) - 1;
        TcpConnectionGroup.setCount(group, left);
        if (left == 0) {
            TcpConnectionGroup.checkState(group, 40001);
            TcpConnectionGroup.getContext(group).schedule(0);
        }
    }
}
