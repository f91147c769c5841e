/*
 * Chooses a shaper configuration from the attributes of a shaped element, each read as -1 when
 * absent. maxbitrate without prio or reserved gives BitrateParams. prio, reserved and blocktime
 * without maxbitrate or blocksize give ShapedStreamConfig. Any other mix throws.
 */
package prirono;

import prirono.collect.util.BaseMap;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/**
 * Parses a <tt>&lt;shaped&gt;</tt> specification into a shaper configuration.
 */
public abstract class ShaperFactory
{
    public static ShaperFactory parse(final XmlElement meta) throws ChainedException
    {
        final int maxBitrate = ConfigParser.readIntOr(meta, "maxbitrate", -1);
        final int blockSize = ConfigParser.readIntOr(meta, "blocksize", -1);
        final int blocktime = ConfigParser.readIntOr(meta, "blocktime", -1);
        final int prio = ConfigParser.readIntOr(meta, "prio", -1);
        final int reserved = ConfigParser.readIntOr(meta, "reserved", -1);
        if(maxBitrate != -1 && prio == -1 && reserved == -1)
        {
            int w;
            // w counts 8000 units: 1 to 7999 rounds up to 1, and other values round down, e.g.
            // 20000 gives 2.
            if(maxBitrate > 0 && maxBitrate < 8000)
            {
                w = 1;
                Logger.logLevel("maxbitrate is rounded UP to 8000.", 15, "ShStrCnfg");
            }
            else
            {
                w = maxBitrate / 8000;
                if(maxBitrate % 8000 != 0)
                    Logger.logLevel("maxbitrate is rounded down to a multiplum of 8000.", 15, "ShStrCnfg");
            }

            // Exactly one of blocksize and blocktime may be given, and blocksize also needs a
            // nonzero w.
            if(blockSize != -1 && blocktime == -1 && w != 0)
            {
                // Ceiling of blockSize / w: w 2 and blockSize 5 give (1 + 5) / 2 = 3.
                final int burstSize = (w - 1 + blockSize) / w;
                return new BitrateParams(w, blockSize, burstSize, true);
            }
            else if(blockSize == -1 && blocktime != -1)
            {
                // The second argument is w * blocktime, e.g. w 3 and blocktime 10 give 30.
                return new BitrateParams(w, w * blocktime, blocktime, false);
            }
            else
            {
                throw new ChainedException(meta, "Invalid <shaped> specification: " + w + ", " + blockSize + ", " + blocktime + ", " + prio + ", " + reserved);
            }
        }
        else if(maxBitrate == -1 && blockSize == -1 && prio != -1 && reserved != -1 && blocktime != -1)
        {
            // max defaults to Integer.MAX_VALUE, and the id label may be null.
            final int max = ConfigParser.readIntOr(meta, "max", Integer.MAX_VALUE);
            final String label = meta.getAttributeOrDefault("id", (String) null);
            return new ShapedStreamConfig(prio, reserved, max, blocktime, label);
        }
        else
        {
            throw new ChainedException(meta, "Invalid <shaped> specification: " + maxBitrate + ", " + blockSize + ", " + blocktime + ", " + prio + ", " + reserved);
        }
    }

    public abstract Quota createReader(Lifecycle recumbentSet);

    public abstract void applyTo(BaseMap mapView);
}
