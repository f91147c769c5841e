/*
 * Holds build metadata, read either from a map or from built-in defaults, and writes it out as an
 * XML node named NODE_NAME whose keys are the upper-case attribute names. The map constructor
 * reads each key upper-case first with a lower-case fallback. toXml leaves out null strings and a
 * zero timestamp. main prints the default stamp through toString, which renders toXml.
 */
package prirono.build;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.ByteOrderUtil;
import prirono.util.xml.XmlNode;

public final class BuildStamp {
    public static final String NODE_NAME = "octoBuildStamp";
    public final long when;
    public final String branch;
    public final String who;
    public final String jarname;
    public final String recipe;
    public final String version;
    public final String vWindowsDll;
    public final String vUnixDll;

    /**
     * Tries the exact key, then its lower-case form, so "BRANCH" also matches "branch". It returns
     * null when neither key is present, otherwise the value's toString.
     */
    private static String getValue(MapCollection m, String attr) {
        Object o = m.get(attr);
        if (o == null) {
            o = m.get(attr.toLowerCase());
        }
        return o == null ? null : o.toString();
    }

    public BuildStamp(MapCollection m) {
        // WHEN skips getValue: only an upper-case key holding a Long counts, and a missing key, a
        // String value or a lower-case key all give 0.
        Object o = m.get("WHEN");
        this.when = (o instanceof Long) ? (Long) o : 0;
        this.branch = getValue(m, "BRANCH");
        this.who = getValue(m, "WHO");
        this.jarname = getValue(m, "JARNAME");
        this.recipe = getValue(m, "RECIPE");
        this.version = getValue(m, "VERSION");
        this.vWindowsDll = getValue(m, "VWINDOWSDLL");
        this.vUnixDll = getValue(m, "VUNIXDLL");
    }

    /**
     * Fixed values for when no map is available; main prints exactly these.
     */
    public BuildStamp() {
        this.when = 1366214111382L;
        this.branch = "HEAD";
        this.who = "buildbot";
        this.jarname = "android-sdk";
        this.recipe = "android-sdk (dalvik)";
        this.version = "130417A@v313";
        this.vWindowsDll = "121211B";
        this.vUnixDll = "1208140";
    }

    public XmlNode toXml() {
        HashMap m = new HashMap();
        // Zero is treated as unset, so it is omitted, matching the map constructor's fallback of
        // 0.
        if (when != 0) {
            m.put("WHEN", Long.valueOf(when));
        }
        if (branch != null) {
            m.put("BRANCH", branch);
        }
        if (who != null) {
            m.put("WHO", who);
        }
        if (jarname != null) {
            m.put("JARNAME", jarname);
        }
        if (recipe != null) {
            m.put("RECIPE", recipe);
        }
        if (version != null) {
            m.put("VERSION", version);
        }
        if (vWindowsDll != null) {
            m.put("VWINDOWSDLL", vWindowsDll);
        }
        if (vUnixDll != null) {
            m.put("VUNIXDLL", vUnixDll);
        }
        return new XmlNode(NODE_NAME, m);
    }

    @Override
    public String toString() {
        return toXml().toString();
    }

    public static void main(String[] args) {
        System.out.println(new BuildStamp());
    }
}
