/*
 * Holds a label, a target and a set of message booleans. setFlags overwrites all the bit-coded
 * booleans at once from an int mask.
 */
package prirono;

public final class MessageFlags {

    public String label;
    public ConnectionStats target;
    public boolean compressed = false;
    public boolean reliable = false;
    public boolean ordered = false;
    public boolean broadcast = false;
    public boolean encrypted;
    public boolean urgent = false;
    public boolean acknowledged = true;
    public boolean fragmented = false;
    // Logs the sequence numbers that SequenceWindow concludes skipped.
    public boolean doTimestampChecking = false;

    public void setLabel(String s) {
        this.label = s;
    }

    /**
     * Every flag is rewritten, so acknowledged, which starts as true, becomes false unless bit 64
     * is set; for example, f = 3 sets only compressed and reliable.
     */
    public void setFlags(int f) {
        this.encrypted = (f & 8) != 0;
        this.compressed = (f & 1) != 0;
        this.reliable = (f & 2) != 0;
        this.ordered = (f & 4) != 0;
        this.broadcast = (f & 16) != 0;
        this.urgent = (f & 32) != 0;
        this.acknowledged = (f & 64) != 0;
        this.fragmented = (f & 128) != 0;
    }

    public MessageFlags() {
    }

}
