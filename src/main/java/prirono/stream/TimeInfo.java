package prirono.stream;

import prirono.util.IsoDateWriter;

/**
 * <p>Describes the current time and clocks of a stream.</p>
 * 
 */
public class TimeInfo {
	/**
	 * true if the current edge is live, e.g. this flag defines the type of edge
	 */
	public final boolean isLive;
	/**
	 * The local clock.
	 */
	public final long clock;
    /**
     * Subclasses fill this from "current" (live) or "currenttime" (on demand). It is -1 when that
     * attribute is absent.
     */
    public final long current;
    protected TimeInfo(boolean isLive,long clock,long current){
        this.isLive=isLive;
        this.clock=clock;
        this.current=current;
    }
    /**
     * Serializes the info into a human readable string
     * @return string translation
     */
    public final String toString(){
        StringBuilder sb=new StringBuilder();
        // Only the edge type and clock are printed. current and subclass fields are left out.
        sb.append("TimeInfo: ").append(this.isLive?"Live":"Ond");
        sb.append(", clock: ").append(new IsoDateWriter(clock));
        return sb.toString();
    }
	
}
