package prirono.client;

/**
 * Interface fields are implicitly public, static and final, and these are compile-time constants.
 * javac copies the strings into every class that reads them, so a changed value takes effect only
 * in classes that are recompiled. Several names share one string; such names cannot be told apart
 * at runtime, and two of them cannot be case labels in one string switch.
 */
public interface ProtocolConstants {
    /**
     * Same string as PULL2_PLAYERTYPE_ID.
     */
    public static final String ID_KEY = "id";

    public static final String EXCLUSIVE_NAME = "exclusivename";
    // ////////////////////////////////////////////////////
    // Player Messages
    // ////////////////////////////////////////////////////

    public static final String TYPE_KEY = "type";
    public static final String CMD_KEY = "cmd";

    public static final String CMD_OPEN = "open";
    /**
     * "osa" is also the value of PULL2_OPEN_OSA and WP_TYPE.
     */
    public static final String CMD_OPEN_OSA = "osa";
    public static final String CMD_UMETA = "umeta";
    public static final String CMD_LOGPM = "logpm";
    public static final String CMD_LOGSUA = "logsua";
    public static final String CMD_CLOSE = "close";

    /**
     * Same string as STREAMUI_STATUS_CMD, EULA_CMD_STATUS, ATTR_STATUS, EULA_ATTR_STATUS and
     * FLVMETA_STATUSNODE.
     */
    public static final String CMD_BEFORE_ISOPEN_PREFIX = "status";

    public static final String CMD_ISOPEN = "isopen";
    public static final String PM_ISOPEN_PMC = "pmc";

    /**
     * "kurturl" here differs from PM_OPEN_KURT, which is "kurt".
     */
    public static final String PM_ISOPEN_KURT = "kurturl";

    /**
     * The trailing dot is part of the prefix. Appending "unknowncmd" gives "ctrl.unknowncmd" with
     * no separator added.
     */
    public static final String CMD_CONTROL = "ctrl.";
    /**
     * This concatenation of constants is folded at compile time, so the result is still a
     * compile-time constant and can be a case label.
     */
    public static final String CMD_CONTROL_UNKNOWNCMD = CMD_CONTROL
            + "unknowncmd";
    public static final String CMD_CONTROL_UNKNOWNCMD_ORGCMD = "orgcmd";
    public static final String CMD_CONTROL_MSGID = "msgid";
    // ////////////////////////////////////////////////////
    // PM Messages (ToPlayer)
    // ////////////////////////////////////////////////////
    /**
     * Signals that a PM is running and that the hosting player will be kept
     * alive. Clients can balance a running PM instance with refreshing the
     * (i)open URL. Clients must reply with {@link #PM_ALLOWUNLOAD} when the PM
     * can be flushed. IDs are {@link #ID_KEY}.
     */
    public static final String PM_PREVENTUNLOAD = "preventunload";
    /**
     * The counterpart of {@link #PM_PREVENTUNLOAD}. Tells the PM that it can be
     * flushed from memory. IDs are {@link #ID_KEY}.
     */
    public static final String PM_ALLOWUNLOAD = "allowunload";
    /**
     * Informs how many times the PM has crashed so far. IDs are
     * {@link #ID_KEY}.
     */
    public static final String PM_PM_CRASHES = "pmcrashes";
    public static final String PM_PM_CRASHES_LAST = "pmcrasheslast";
    /**
     * Informs how many instances of the PM has been loaded this session. IDs
     * are {@link #ID_KEY}.
     */
    public static final String PM_PM_INSTANCE = "pmloads";
    /**
     * Informs that the refresh interval has been updated. PM_REFRESH_REFRESH
     * informs about the refresh interval and PM_REFRESH_NETTIME is the
     * corresponding network time. Instead of using PM_REFRESH_NEWPM to detect a
     * PM crash, the player can use PM_REFRESH_REFRESH and the current time of
     * the underlying system. For URLs that support refresh, the TOTAL_REFRESH is
     * thus equals to the life time of a PM process. IDs are {@link #ID_KEY}.
     */
    public static final String PM_REFRESH_REFRESH = "refresh";
    /**
     * "nettime" is also the value of PM_GETXML_NETTIME and PULL_OPEN_NETSTARTAT.
     */
    public static final String PM_REFRESH_NETTIME = "nettime";
    public static final String PM_REFRESH_NEWPM = "newpm";
    /**
     * Updates a stream's underlying link. Basically the other side of
     * {@link #PM_GETXML} with a better name and a "safe guard" pid. The pid is
     * intended to be the ID of the initial successful {@link #CMD_OPEN} call.
     * Player must throw away the new link if pid and the current open pid does
     * not match.
     * <p>
     * Clients are expected to respond to this message with a
     * {@link #PM_GIVEXML}. IDs are {@link #ID_KEY}
     */
    public static final String PM_REFRESH_LINK = "refreshlink";
    /**
     * "pid" is shared with PM_GIVEXML_PID, PM_GETXML_PID, CACHE_PID, SETTINGS_PID, PULL_PLAYER_ID
     * and PULL2_PLAY_SEQ.
     */
    public static final String PM_REFRESH_LINK_PID = "pid";
    /**
     * Used in full as an "outbound" attribute node of {@link #PM_REFRESH_LINK}.
     * 1 indicates new url was given, 0 indicates failure.
     */
    public static final String PM_REFRESH_LINK_REFRESHED = "linkrefreshed";
    public static final String PM_INIT_TMPDIR = "tmpdir";
    public static final String PM_INIT_PIDMUTEX = "pidmutex";
    public static final String PM_INIT_LOGDIR = "logdir";
    public static final String PM_INIT_SUACONFIG = "suaconfig";
    /**
     * Same string as SUAVERSION_ATTR and WP_IS_OPEN_SUAVERSION.
     */
    public static final String PM_INIT_SUAVERSION = "suaversion";
    /**
     * "variant" is also PM_OPEN_VARIANT, PULL2_VARIANT and VARIANT_ATTR.
     */
    public static final String PM_INIT_VARIANT = "variant";
    public static final String PM_INIT_TEMPID = "tempid";
    public static final String PM_INIT_PROXY_HINT = "proxyhint";
    /**
     * "init" is a different node name from PM_INIT_INIT_NODE, which is "pminit".
     */
    public static final String PM_INIT_NODE = "init";
    public static final String PM_INIT_LOCALIPP = "localipp";
    
    public static final String PM_INIT_DEBUG = "debug";
    public static final String PM_INIT_DOPING = "doping";
    /**
     * Tells the PM where to send a ping command every second (as integer). The
     * ipc can be of different formats <code>&lt;format&gt;leading stuff</code>.
     * Currently only the "stdinout" format is supported. Using this mechanism,
     * the PM can detect when the parent process dies. Then the PM enters a
     * suicide mode. IDs are {@link #ID_KEY}.
     */
    public static final String PM_INIT_CONNECT = "ipcconnect";
    /**
     * Like {@link #PM_INIT_CONNECT} but in this case <code>leading stuff</code>
     * must be a host into which a TCP connection is established.
     */
    public static final String PM_INIT_CONNECT2 = "ipcconnect2";
    public static final String PM_INIT_INIT_NODE = "pminit";
    public static final String PM_INIT_IPC_ATTR = "ipc";
    public static final String PM_INIT_IPC_STDINOUT = "stdinout";
    public static final String PM_INIT_IPC_HTTP = "http";
    public static final String PM_PINGPONG_ID = "ppid";
    public static final String PM_PING_CMD = "ping";
    public static final String PM_PONG_CMD = "pong";
    /**
     * Same string as WP_GIVEXML_CMD.
     */
    public static final String PM_GIVEXML = "givexml";
    public static final String PM_GIVEXML_PID = "pid";
    public static final String PM_GIVEXML_XML = "xml";
    public static final String PM_GETXML = "getxml";
    public static final String PM_GETXML_PID = "pid";
    public static final String PM_GETXML_URL = "url";
    public static final String PM_GETXML_NETTIME = "nettime";
    public static final String PM_GETXML_LINKSIGN = "linksign";
    /**
     * Same string as PM_REFRESH_REFRESH.
     */
    public static final String PM_GETXML_REFRESH = "refresh";
    public static final String OCTOLINK_SRC = "octolinksrc";
    public static final String CHECKED_SIGNATURE = "checkedsig";
    public static final String UNTRUSTED = "untrusted";
    /**
     * Same string as PULL_ISOPEN_AUTHID.
     */
    public static final String PM_OPEN_AUTHID = "authid";
    public static final String PULL_OPEN_CANGETXML = "cangetxml";
    public static final String PM_OPEN_LEAF = "leaf";
    public static final String PM_OPEN_BASEFILE = "basefile";
    /**
     * "baseurl" is also PULL_SETUPURL_BASEURL. The public counterpart, PM_OPEN_BASEURL_PUB, is
     * "baseurlpub".
     */
    public static final String PM_OPEN_BASEURL_PRV = "baseurl";
    public static final String PM_OPEN_BINDTO = "bindto";
    public static final String PM_OPEN_SECRET = "secret";
    public static final String PM_OPEN_MODULEDIR = "moduledir";
    public static final String PM_OPEN_VARIANT = "variant";
    public static final String PM_OPEN_LOGCOUNTERS = "logcounters";
    public static final String PM_OPEN_SUABOUND = "suabound";
    public static final String PM_OPEN_BASEURL_PUB = "baseurlpub";    
    public static final String PM_OPEN_RETRIED = "retried";
    public static final String PM_OPEN_KURT = "kurt";
    /**
     * The wire key is "devicetype"; unlike its neighbours it has no "android" prefix and does not
     * follow the constant name.
     */
    public static final String PM_OPEN_ANDROID_BRAND = "devicetype";
    public static final String PM_OPEN_ANDROID_DEVICE = "androiddevice";
    public static final String PM_OPEN_ANDROID_DISPLAY = "androiddisplay";
    public static final String PM_OPEN_ANDROID_FINGERPRINT = "androidfingerprint";
    public static final String PM_OPEN_ANDROID_HARDWARE = "androidhardware";
    public static final String PM_OPEN_ANDROID_ID = "androidid";
    public static final String PM_OPEN_ANDROID_MANUFACTURER = "androidmanufacturer";
    public static final String PM_OPEN_ANDROID_MODEL = "androidmodel";
    public static final String PM_OPEN_ANDROID_PRODUCT = "androidproduct";
    public static final String PM_OPEN_ANDROID_TAGS = "androidtags";


    public static final String TOTAL_REFRESH = "totalrefresh";

    // OSA name is made of 1) osaid SEPARATOR [stream]
    public static final String PULL_OSAID = "osaid";


    // STATISTICS
    public static final String STAT_TYPE = "stat";

    public static final String STAT_KEY = "key";
    public static final String STAT_VALUE = "value";
    /**
     * Extra info for the given statistics, e.g. if it is a log type, informs
     * the name of the source producing the given type. It is up to the sources
     * to define what this node should contain and the server just passes the
     * node to interested clients.
     */
    public static final String STAT_OSADATA = "osadata";

    // Client asks statistics about given OSA
    public static final String STAT_SET = "set";


    // CONTROLLING PRIRONO
    public static final String UICTL_TYPE = "uictl";

    /**
     * Sent from the server to the client. It informs what prirono version the
     * client is currently using.
     */
    public static final String SUAVERSION_ATTR = "suaversion";

    public static final String GENERIC_LINK_NODE = "octolink";
    public static final String GENERIC_LINK_DOMAIN = "linkdomain";
    public static final String GENERIC_LINK_KEY = "unexpandedoctolink";
    public static final String CHILD_EXTRA_LINK_OPTIONS = "extralinkoptions";

    public static final String ACCEPT_NODE_NAME = "prirono-accept";
    public static final String CONNECT_NODE_NAME = "prirono-connect";
    public static final String DENY_NODE_NAME = "prirono-deny";

    public static final String TEST_TYPE = "test";

    // Wall clock
    public static final String TIME_WALLCLOCK = "wallclock";
    public static final String TIME_CURRENTDOWNLOADED = "currentdownloaded";
    public static final String TIME_CURRENT = "current";
    public static final String TIME_MAXLIVE = "maxlive";
    public static final String TIME_AUTOUPDATE_ATTR = "sendtime";

    // STREAM UI ASPECT OF A PM
    public static final String PM_TYPE = "pm";
    public static final String STREAMUI_ATTR_AUTOSTARTED = "autostarted";

    // STATUS MESSAGE (also used for AUTOSTART)
    public static final String STREAMUI_STATUS_CMD = "status";
    public static final String STREAMUI_STATUS_USER = "user";
    public static final String STREAMUI_STATUS_DESCRIPTION = "userdescription";
    public static final String STREAMUI_STATUS_STATE = "userstate";
    public static final String STREAMUI_STATUS_IS_SHUTDOWN = "isshutdown";

    // PROBE STATE MESSAGE (or a propagation piece of it)
    public static final String STREAMUI_STATUS_PROBECMD = "probestatus";

    public static final String SELECTED_VERSION_ATTR_NAME = "versionselected";
    public static final String SUPPORTED_VERSIONS_ATTR_NAME = "versionssupported";

    public static final String PRELOADER = "preloader";

    /**
     * "playertimeout" is a different key from PULL2_PLAY_NO_MP_TIMEOUT, which is "playertimeout2".
     */
    public static final String PULL_PREPARE_AUTO_TIMEOUT = "playertimeout";

    public static final String FW_TYPE = "fw";
    public static final String FORWARD_TYPE = "forward";

    public static final String PULL_TYPE = "pull";
    /**
     * "url" is also PM_GETXML_URL, PULL_REQPLAYERAUTH_URL, PM_TRAY_MENU_ADD_URL, WP_GIVEXML_URL
     * and PUSH_ATTR_URL.
     */
    public static final String PULL_URL_CMD = "url";
    /**
     * Same string as PULL_ISMESAURED_MEASURE.
     */
    public static final String PULL_MESAURE_CMD = "measure";
    public static final String PULL_ISMESAURED_CMD = "ismeasured"; 
    public static final String PULL_MESAURE_TARGET = "target";
    /**
     * "mid" is also PM_TRAY_MENU_ID.
     */
    public static final String PULL_MESAURE_MID = "mid";
    public static final String PULL_SETUPURL_CMD = "setupurl";
    public static final String PULL_SETUPURL_STARTTIME = "starttime";
    public static final String PULL_SETUPURL_BASEURL = "baseurl";
    public static final String PULL_SETUPURL_EXTERNAL = "external";
    public static final String PULL_SETUPURL_RTMPDEFAULT = "rtmpdefault";
    public static final String PULL_SETUPURL_EXTRALATENCY = "extralatency";
    public static final String PULL_URLISSETUP_CMD = "urlissetup";
    public static final String PULL_URLISSETUP_PLAYERURL = "playerurl";
    public static final String PULL_SUPPORTNEWURLS = "supportnewurls";
    public static final String PULL_ISOPEN_AUTHID = "authid";
    public static final String PULL_ISOPEN_COUNTERNAME = "countername";
    public static final String PULL_NOINITIALURL = "noinitialurl";
    public static final String PULL_NOINITREFRESH = "noinitrefresh";
    public static final String PULL_OPEN_STATID = "statid";
    public static final String PULL_OPEN_USEEXCLUSIVENAME = "useexclusivename";
    
    public static final String PULL_LISTEN_CMD = "listen";
    public static final String PULL_LISTEN_PERSISTENT = "persistent";
    public static final String PULL_LISTENINFO_CMD = "listeninfo";
    public static final String PULL_LISTENINFO_MINLATENCY = "minlatency";
    public static final String PULL_LISTENINFO_MAXLATENCY = "maxlatency";
    public static final String PULL_LISTENINFO_SMOOTHSTREAMSWITCH = "smoothstreamswitch";

    public static final String PULL_OPEN_NETSTARTAT = "nettime";
    public static final String PULL_OPEN_LISTEN_BITRATE = "listenbitrate";
    /**
     * "stream" is also PULL_PLAYBYOSA_STREAM, PULL_STATUS_STREAM_STREAM and PULL2_SWITCHTO_STREAM.
     */
    public static final String PULL_STARTSTREAM_CMD = "stream";
    /**
     * "stop" is a different command from PULL2_STOPSTREAM_CMD, which is "stop2".
     */
    public static final String PULL_STOPSTREAM_CMD = "stop";
    public static final String PULL_UNLISTEN_CMD = "unlisten";
    public static final String PULL_SEEK_CMD = "seek";
    public static final String PULL_PLAYBYOSA_CMD = "playbyosa";
    public static final String PULL_PLAYBYOSA_STREAM = "stream";
    public static final String PULL_PLAYBYOSA_PAR = "par";
    
    public static final String PULL_STATUS_STREAM = "statusstream";
    public static final String PULL_STATUS_STREAM_SOURCE = "source";
    public static final String PULL_STATUS_STREAM_SOURCE_UNICAST = "unicast";
    public static final String PULL_STATUS_STREAM_SOURCE_GRID = "grid";
    public static final String PULL_STATUS_STREAM_SOURCE_ENTERPRISE = "enterprise";
    public static final String PULL_STATUS_STREAM_STREAM = "stream";
    public static final String PULL_STATUS_STREAM_STARTINGSLOWLY = "startingslowly";
    public static final String PULL_STATUS_STREAM_MULTICAST_STATUS = "mcaststatus";
    public static final String PULL_STATUS_STREAM_RATESET = "rateset";
    public static final String PULL_STATUS_BITRATE = "statusbitrate";
    public static final String PULL_STATUS_UPDATE = "statusupdate";
    public static final String PULL_STATUS_UPDATE_PERMILLE = "permille";
    public static final String PULL_STATUS_WARNING = "statuswarning";
    public static final String PULL_STATUS_WARNING_MSG = "msg";
    public static final String PULL_STATUS_WARNING_DOMAIN = "domain";
    public static final String PULL_STATUS_WARNING_DOMAIN_CDN = "cdn";

    public static final String PULL_PREPARE_CMD = "prepare";
    public static final String PULL_PREPARES_CMD = "ispreparing";
    /**
     * "isstopped" is a different command from PULL2_ISSTOPPED_CMD, which is "isstopped2".
     */
    public static final String PULL_ISSTOPPED_CMD = "isstopped";
    public static final String PULL_DOPLAYERAITH_CMD = "doplayerauth";
    public static final String PULL_ISMESAURED_MEASURE = "measure";
    public static final String PULL_REQPLAYERAUTH_CMD = "reqplayerauth";
    public static final String PULL_REQPLAYERAUTH_URL = "url";
    /**
     * Same string as TIME_TID_ATTR.
     */
    public static final String PULL_REQPLAYERAUTH_TID = "tid";
    public static final String PULL_REQPLAYERAUTH_DOMAINS = "domains";
    public static final String PULL_URL_PLAYBACKHINTS = "playbackhints";
    public static final String PULL_URL_PLAYWHENIDLE = "playwhenidle";
    public static final String PULL_SETOPTIONS_CMD = "setoptions";
    public static final String PULL_SETOPTIONS_AUTHINFO = "authinfo";
    public static final String PULL_SETOPTIONS_AUTHHASH = "authhash";
    
    /**
     * Same string as TYPE_KEY.
     */
    public static final String PULL_STREAM_TYPE = "type";
    public static final String PULL_STREAM_TYPE_LIVE = "live";
    public static final String PULL_STREAM_TYPE_OND = "ond";
    public static final String PULL_STREAM_TYPE_NEEDED = "typeneeded";

    public static final String UMETA_PAYLOAD64 = "payload64";

    public static final String SUPPORTS_COMMA_HOSTS = "commahost";
    
    public static final String TIME_INFO_CMD = "timeinfo";
    
    public static final String CACHE_GET = "cacheget";
    public static final String CACHE_PUT = "cacheput";
    public static final String CACHE_PID = "pid";
    public static final String CACHE_IN_INDEXFILE = "inindexfile";
    public static final String CACHE_ISGOT = "isgot";
    public static final String CACHE_ISPUT = "isput";
    public static final String CACHE_NAME = "name";
    public static final String CACHE_PUT_EXPIRESIN = "expiresin";
    public static final String CACHE_FLUSH = "cacheflush";

    public static final String SETTINGS_GET = "settingsget";
    public static final String SETTINGS_PUT = "settingsput";
    public static final String SETTINGS_PUT_ROOT = "root";
    public static final String SETTINGS_PID = "pid";

    public static final String TIME_PROBE_CMD = "probetime";

    public static final String MEDIAPULL_TYPE = "mediapull";
    /**
     * The "pm." prefix, dot included, is part of each of these three values.
     */
    public static final String DOWNLOAD = "pm.download";
    public static final String CONTAINER_NAMES = "pm.container";
    public static final String EMBED_NAME="pm.embed";

    /**
     * Same string as PUSH_ATTR_LOCALPUT.
     */
    public static final String STRING_ATTR_LOCALPUT = "localput";
    public static final String STRING_ATTR_LOCALGET = "localget";
    public static final String WP_SETLOG_ENABLE = "enable";

    public static final String PM_SUA_INSTANTCE_ID = "suainstanceid"; 

    /**
     * The dot belongs to the command name, so the full values are "traymenu.add" and
     * "traymenu.remove".
     */
    public static final String PM_TRAY_MENU_ADD_CMD = "traymenu.add";
    public static final String PM_TRAY_MENU_REMOVE_CMD = "traymenu.remove";
    public static final String PM_TRAY_MENU_ADD_TEXT = "text";
    public static final String PM_TRAY_MENU_ADD_URL = "url";
    public static final String PM_TRAY_MENU_ID = "mid"; 
    
    /** All communication from the ipp player uses this message header. */
    public final static String PMCOM_ATTR_MSG_ID = "msg.id";
    /** Message type field. */
    public final static String PMCOM_ATTR_MSG_TYPE = "msg.type";
    /** Message source. */
    public final static String PMCOM_ATTR_MSG_SRC_PMID = "msg.src";
    /** Player-manager id */
    public final static String PMCOM_ATTR_PMID = "pmid";
    /**
     * These "pmc." commands carry a dot, whereas PM_ISOPEN_PMC is just "pmc".
     */
    public static final String PMCOM_CMD_PM_ADD = "pmc.add";
    public static final String PMCOM_CMD_PM_DEL = "pmc.del";
    public static final String PMCOM_CMD_PM_MSG = "pmc.msg";

    public static final String PULL_PLAYER_ID = "pid";
    public static final String PULL2_STOPSTREAM_KEEPSTAT = "keepstat";

    public static final String PULL2_STOPSTREAM_CMD = "stop2";
    public static final String PULL2_VARIANT = "variant";
    public static final String PULL2_PLAY_CMD = "play";
    public static final String PULL2_PLAY_SEQ = "pid";
    public static final String PULL2_PLAY_NEWURLS = "newurls";
    public static final String PULL2_PLAY_INITIALURL = "initialurl";
    public static final String PULL2_PLAY_START = "start";
    public static final String PULL2_PLAY_LIVESEEK = "liveseek";
    public static final String PULL2_PLAY_ONDSEEK = "ondseek";
    public static final String PULL2_PLAY_MANUALSTART = "manualstart";
    public static final String PULL2_PLAY_NO_MP_TIMEOUT = "playertimeout2";
    public static final String PULL2_PLAY_SWF_LC = "lc";
    public static final String PULL2_PLAY_SWF_LCID = "lcid";

    public static final String PULL2_URL_ISLIVE = "islive";
    public static final String PULL2_URL_DURATION = "duration";
    /**
     * Same string as PULL2_URL_DURATION.
     */
    public static final String PULL2_LISTENINFO_DURATION = "duration";
    public static final String PULL2_URL_PLAY_AFTER_BUFFER = "playafterbuffer";
    public static final String PULL2_URL_SEEK_OFFSET = "seekoffset";

    public static final String PULL2_STATICURL_CMD = "staticurl";
    public static final String PULL2_REQSTATICURL_CMD = "reqstaticurl";
    public static final String PULL2_PLAYERTYPE_CMD = "playertype";
    public static final String PULL2_SELPLAYERTYPE_CMD = "selplayertype";
    public static final String PULL2_REQPLAYERTYPE_CMD = "reqplayertype";
    public static final String PULL2_PLAYERTYPE_ID = "id";
    public static final String PULL2_SELPLAYERTYPE_PLAYER = "player";
    public static final String PULL2_SELPLAYERTYPE_OSA_SEEK = "osaseek";
    public static final String PULL2_SELPLAYERTYPE_CUEPOINTS = "cuepoints";
    public static final String PULL2_SELPLAYERTYPE_NATIVESEEK = "nativeseek";

    public static final String PULL2_ISOPEN_ALWAYSONOCTOSHAPESEEK = "alwaysonoctoshapeseek";
    public static final String PULL2_ISSTOPPED_CMD = "isstopped2";
    public static final String PULL2_ISDELAYEDOPEN = "isdelayedopen";
    public static final String PULL2_DELAYEDOPEN = "delayedopen";
    public static final String PULL2_OPEN_USEEXCLUSIVENAME2 = "useexclusivename2";
    public static final String PULL2_OPEN_PROTOCOL2 = "protocol2";
    public static final String PULL2_OPEN_TUNNEL = "tunnel";
    public static final String PULL2_OPEN_OSA = "osa";
    public static final String PULL2_OPEN_ONOCTOSHAPESWITCH = "onoctoshapeswitch";
    public static final String PULL2_PLAYERREQ_CMD = "playerreq";
    public static final String PULL2_PLAYERREL_CMD = "playerrel";
    public static final String PULL2_PLAYERREL_DISCARD = "discard";

    public static final String PULL2_SETUPURL_COMPATIBILITY_CMD = "setupurlcompatibility";

    public static final String PULL2_SWITCHTO_CMD = "switchto";
    public static final String PULL2_SWITCHTO_STREAM = "stream";
    public static final String PULL2_SWITCHTO_FORCE = "force";

    public static final String SYSTRAY_HAS_CMD = "has";
    public static final String SYSTRAY_HAS_KIND = "kind";
    public static final String SYSTRAY_HAS_KIND_PULLER = "puller";
    public static final String SYSTRAY_HAS_KIND_PUSHER = "pusher";
    public static final String SYSTRAY_HAS_KIND_ENABLED = "enabled";
    public static final String SYSTRAY_ICON_CMD = "icon";
    public static final String SYSTRAY_ICON_NAME_ERR = "nameerr";
    public static final String SYSTRAY_ICON_NAME_STD = "namestd";

    public static final String EULA_NODE_NAME = "prirono-eula";
    public static final String EULA_CMD_CHECKACCEPT = "checkaccept";
    public static final String EULA_CMD_STATUS = "status";
    public static final String ATTR_STATUS = "status";
    public static final String EULA_CMD_GIVEULA = "giveeula";
    public static final String EULA_DIALOG_NODE = "euladialog";
    public static final String EULA_CMD_SHOWBUILDIN = "showbuildin";
    public static final String EULA_STATUS_ACCEPTED = "accepted";
    public static final String EULA_STATUS_REJECTED = "rejected";
    public static final String EULA_STATUS_SHOWING = "showing";
    public static final String EULA_STATUS_CONTINUE = "continue";

    public static final String EULA_SUPPORTED_ATTR = "eula";
    public static final String EULA_OPH_ATTR = "oph";

    public static final String EULA_ATTR_STATUS = "status";

    public static final String TIME_FRAME = "lastframe";
    /**
     * WP_TYPE is now "osa", and WP_TYPE_DEPRECATED keeps "wp". The two are distinct type values.
     */
    public static final String WP_TYPE = "osa";
    public static final String ATTR_AGE_MEDIA = "agemedia";

    public static final String WP_TYPE_DEPRECATED = "wp";

    public static final String VARIANT_ATTR = "variant";

    // set: logging on off
    public static final String WP_SETLOG = "setlog";

    // is_open: Can we initialize and do we reveal suaversion
    public static final String WP_IS_OPEN_SUAVERSION = "suaversion";

    // generic wp message
    public static final String WP_GIVEXML_CMD = "givexml";
    public static final String WP_GIVEXML_URL = "url";
    public static final String WP_GIVEXML_XML = "xml";

    public static final String PUSH_TYPE = "push";
    public static final String PUSH_PRIRONO_INGEST_OPTIONS = "ingest";
    public static final String PUSH_ATTR_PASSWD = "ppsw";
    public static final String PUSH_ATTR_LOCALPUT = "localput";
    public static final String PUSH_ATTR_FILEWRITE = "filewrite";
    public static final String PUSH_ATTR_URL = "url";
    
    public static final String TIME_TID_ATTR = "tid";
    
    /** hugin message handlers */
    public static final String HUGIN_TYPE = "hugin";
    
    public static final String GIVE_SOCKET_CMD = "givesocket";
    public static final String GOT_SOCKET_CMD = "gotsocket";
    public static final String GIVE_SOCKET_DATA = "data";
    public static final String GIVE_SOCKET_ID = "socketid";
    public static final String GIVE_SOCKET_PROCESS_ID = "socketprocessid";
    
    public static final String FLVMETA_TYPE = "flvmeta";
    public static final String FLVMETA_CMD = "flvmeta";
    public static final String FLVMETA_STATUSNODE = "status";
    
    public static final String FLVMETA_DATANODE = "data";
    public static final String FLVMETA_ATTR_NAME = "name";
    public static final String FLVMETA_ATTR_EVENT_HANDLER = "eventhandler";

}
