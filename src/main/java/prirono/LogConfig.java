/*
 * Holds logging settings in nullable fields, where null means "not set". This lets merge overlay
 * one configuration on another, changing only the fields the other one sets. createDefault fills
 * every field. loadFromString parses a comma-separated setting string, filling every field except
 * possibly logPath. toXml writes only the set values under a "log" element.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlSerializable;

public final class LogConfig implements XmlSerializable {

    /**
     * Every field is set here, so merging another config onto this result only changes fields the
     * other config sets.
     */
    public static LogConfig createDefault() {
        LogConfig lc = new LogConfig();
        lc.consoleEnabled = true;
        lc.noStdout = false;
        lc.fileEnabled = true;
        lc.logPath = ".";
        lc.serverEnabled = false;
        lc.rateLimit = 2000;
        lc.mask = 0l;
        return lc;
    }

    public Boolean consoleEnabled;
    public Boolean noStdout;
    public Boolean fileEnabled;
    public String logPath;
    public Boolean serverEnabled;
    public Integer rateLimit;
    public Long mask;

    /**
     * An unset console or file flag counts as enabled, but the server counts only when it is
     * explicitly true; with all fields null this returns true.
     */
    public boolean isEnabled() {
        return (consoleEnabled == null || consoleEnabled)
                || (fileEnabled == null || fileEnabled)
                || (serverEnabled != null && serverEnabled);
    }

    @Override
    public XmlNode toXml() {
        XmlNode log = new XmlNode("log");
        log.setAttribute("type", "NORMAL");

        if (rateLimit != null) {
            log.setAttribute("ratelimit", rateLimit + "");
        }

        if (mask != null) {
            log.setAttribute("mask", mask + "");
        }

        // With console, file and server all explicitly false, the element carries only its
        // attributes and no children.
        if (isEnabled()) {
            if (serverEnabled != null) {
                XmlNode server = new XmlNode("server");
                server.setAttribute("useold", "true");
                server.setAttribute("enabled", serverEnabled + "");
                log.addChild(server);
            }

            if (consoleEnabled != null) {
                XmlNode con = new XmlNode("console");
                con.setAttribute("enabled", consoleEnabled + "");
                con.setAttribute("nostdout", noStdout + "");
                log.addChild(con);
            }

            // The file element is written when either the flag or the path is set, so a path alone
            // still produces it.
            if (fileEnabled != null || logPath != null) {
                XmlNode fc = new XmlNode("file");
                fc.setAttribute("enabled", fileEnabled + "");
                if (logPath != null) {
                    fc.setAttribute("logpath", logPath);
                }
                log.addChild(fc);
            }
        }

        return log;
    }

    /**
     * Absent keys become false for every flag, 2000 for ratelimit and 0 for mask, so every field
     * except logPath is non-null afterwards.
     */
    public LogConfig loadFromString(String in) {
        HashMap tmp = ConfigParser.parseMapDefault(in, ',');

        this.setConsoleEnabled(ConfigParser.getBoolOr(tmp, "console", false));
        this.setNoStdout(ConfigParser.getBoolOr(tmp, "nostdout", false));

        this.setFileEnabled(ConfigParser.getBoolOr(tmp, "file", false));
        // logpath is read only when file is true; otherwise logPath keeps whatever value it
        // already had.
        if (fileEnabled) {
            this.logPath = ConfigParser.getStringOr(tmp, "logpath", null);
        }

        this.setServerEnabled(ConfigParser.getBoolOr(tmp, "server", false));

        this.setRateLimit(ConfigParser.getIntOr(tmp, "ratelimit", 2000));
        this.setMask(ConfigParser.getLongOr(tmp, "mask", 0l));

        return this;
    }

    /**
     * Only non-null fields of other override this one; for example, when other sets only mask,
     * every other field here is kept.
     */
    public void merge(LogConfig other) {
        if (other.consoleEnabled != null) {
            this.consoleEnabled = other.consoleEnabled;
        }
        if (other.noStdout != null) {
            this.noStdout = other.noStdout;
        }
        if (other.fileEnabled != null) {
            this.fileEnabled = other.fileEnabled;
        }
        if (other.logPath != null) {
            this.logPath = other.logPath;
        }
        if (other.serverEnabled != null) {
            this.serverEnabled = other.serverEnabled;
        }
        if (other.rateLimit != null) {
            this.rateLimit = other.rateLimit;
        }
        if (other.mask != null) {
            this.mask = other.mask;
        }
    }

    /**
     * @param mask the mask to set
     */
    public LogConfig setMask(long mask) {
        this.mask = mask;
        return this;
    }

    /**
     * @param logPath the logPath to set
     */
    public LogConfig setLogPath(String logPath) {
        // The path also drives the file flag: a null path turns file logging off, and any path
        // turns it on.
        if (logPath == null) {
            fileEnabled = false;
            this.logPath = null;
        } else {
            fileEnabled = true;
            this.logPath = logPath;
        }
        return this;
    }

    /**
     * @param fileEnabled the fileEnabled to set
     */
    public LogConfig setFileEnabled(boolean fileEnabled) {
        this.fileEnabled = toBoolean(fileEnabled);
        return this;
    }

    /**
     * Boxes the primitive so the setters store a non-null Boolean.
     */
    private static Boolean toBoolean(boolean b) {
        return b;
    }

    /**
     * @param noStdout the noStdout to set
     */
    public LogConfig setNoStdout(boolean noStdout) {
        this.noStdout = toBoolean(noStdout);
        return this;
    }

    /**
     * @param rateLimit the rateLimit to set
     */
    public LogConfig setRateLimit(int rateLimit) {
        this.rateLimit = rateLimit;
        return this;
    }

    /**
     * @param consoleEnabled the consoleEnabled to set
     */
    public LogConfig setConsoleEnabled(boolean consoleEnabled) {
        this.consoleEnabled = toBoolean(consoleEnabled);
        return this;
    }

    /**
     * @param serverEnabled the serverEnabled to set
     */
    public LogConfig setServerEnabled(boolean serverEnabled) {
        this.serverEnabled = toBoolean(serverEnabled);
        return this;
    }
}
