/*
 * Maps IPv4 address ranges to country codes read from comma-separated files and groups the codes
 * into regions. The static block fills the region tables. loadDatabases parses a primary and a
 * secondary source, each from a file or a class path resource, and pads the secondary so it covers
 * every address. updateIfStale starts a low-priority updater thread, guarded by an atomic flag and
 * a 15-minute interval. Package-level accessors expose the loaded state, the gates and the reload
 * entry point to the rest of the package.
 */
package prirono;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.util.AtomicFlag;
import prirono.util.BufInputStream;
import prirono.util.ByteArrayBuffer;
import prirono.util.CharsetUtil;
import prirono.util.FileIo;
import prirono.util.Gate;
import prirono.util.MathUtils;

public final class IpCountryDatabase  {
	/**
	 * Sorted ranges as parsed; replaced only when a primary load returns data.
	 */
	private static RecordBuffer primaryDatabase;
	/**
	 * Gap-filled secondary ranges, so every address falls in some record; set only after a
	 * successful primary load.
	 */
	private static RecordBuffer secondaryDatabase;
	private static String databasePath;
	private static boolean ready =  false;
	private static final AtomicFlag updateGate =  new AtomicFlag(false);
	private static final AtomicFlag secondaryGate =  new AtomicFlag(false);
	/**
	 * Long.MIN_VALUE makes the very first updateIfStale call treat the data as stale.
	 */
	private static long lastUpdate =  Long.MIN_VALUE;
	/**
	 * Stays -1 until a file-based load records the file's modification time.
	 */
	private static long primaryModified =  -1L;
	private static long secondaryModified =  -1L;

	/**
	 * Country code to region name, filled only by addRegion.
	 */
	private static final HashMap countryToRegion =  new HashMap(257);
	/**
	 * Keyed by region name or by a single code; the value is the set of codes it stands for.
	 */
	private static final HashMap regionCountries =  new HashMap(257);
	/**
	 * Country code to display name, filled from the fourth field of the first line seen for that
	 * code.
	 */
	private static final HashMap countryNames =  new HashMap(257);

	private static final ThrowingRunnable updater =
		new IpCountryUpdater();
	public static final Gate lock =
		new Gate();
	static {
		// Each string is a region name followed by its codes; "- -" makes the unknown code "-" its
		// own region.
		addRegion("EUROPE AL AD AI AM AT AW AX AZ BY BE BA BG BV CH CS CY CZ DE DK EE ES FI FO FR GB GE GF GI GG GL GR GS HR HU IM IO IS IE IT JE LV LI LT LU ME MD MT MK MC MQ MS NC NL NO PF PL PT RE RO RS SM SK SI SE TC TF UA UK VA YT");
		addRegion("ASIA AF BH BD BT KH CN IN ID IQ IL IR JP JO KR KP KZ KW KG LB MY MV MN NP OM PK PH QA RU SA SG LK TJ TH TR TM AE UZ YE VN BN MM SY LA TL MO");
		addRegion("OCEANIA AU FJ KI MH FM NF NR NZ PN PW PG WS SB TO TV VU WF TW HK GU CK HM TK NU");
		addRegion("NAMERICA AG BS BB BZ CA CR CU DO DM SV GD GT HT HN JM MX NI PA LC VC TT US BM PR VI AN GP KY KN MP UM AS VG");
		addRegion("SAMERICA AR BO BR CL CO EC GY PY PE SR UY VE FK");
		addRegion("AFRICA DZ AO BJ BW BI BF CD CM CV CF CI TD LY KM CG DJ EG GQ ER ET GA GM GH GN GW KE LS LR MG MW ML MR MU MA MZ NA NE NG RW ST SN SC SL SO ZA SD SZ TG TN UG ZM ZW TZ");
		addRegion("ANTARCTICA AQ");
		addRegion("- -");
	}

	/**
	 * The secondary source is read only if the primary load returns data; when the primary fails,
	 * both databases and their modification times stay as they were. A failed secondary load still
	 * yields one all-covering "-" record through fillGaps.
	 */
	private static void loadDatabases(File primaryFile, String resourcePath,
			File secondaryFile, String fallbackResourcePath) {
		RecordBuffer loaded = loadDatabase(primaryFile, resourcePath);
		if(loaded != null) {
			if(primaryFile != null)
				primaryModified = primaryFile.lastModified();
			primaryDatabase = loaded;
			RecordBuffer secondaryLoaded = loadDatabase(secondaryFile,
					fallbackResourcePath);
			if(secondaryLoaded != null && secondaryFile != null)
				secondaryModified = secondaryFile.lastModified();
			secondaryDatabase = fillGaps(secondaryLoaded);
		}
	}

	/**
	 * A non-null file is tried first; if it is null or fails to parse or read, the system class
	 * path resource at path is used. Returns null when neither gives data.
	 */
	private static final RecordBuffer loadDatabase(File file, String path) {
		if(file != null) {
			FileInputStream in = null;
			try {
				in  =  new FileInputStream(file);
				return parseDatabase(in);
			}catch (NumberFormatException ex) {
				Logger.logFull(ex,
						"The file database is corrupt:" + file, 12,
						"IPCountry");
			}catch (IOException ex) {
				Logger.logFull(ex,
						"The file database could not be read:" + file, 12,
						"IPCountry");
			}finally{
				FileIo.closeStream(in);
			}
		}

		// Fall back to the database bundled as a class path resource.
		Logger.logLevel("No " + file + " file loaded. Using cvs database at " + path,
				12, "IPCountry");
		InputStream in = null;
		try {
			in  =  ClassLoader.getSystemResourceAsStream(path);
			if(in != null)
				return parseDatabase(in);
			else
				Logger.logLevel("cvs country database file is missing at " + path,
						15, "IPCountry");
		}catch (NumberFormatException ex) {
			Logger.logLevel("The cvs database is corrupt at " + path, 12,
					"IPCountry");
		}catch (IOException ex) {
			Logger.logLevel(
					"The cvs database could not be read at " + path, 12,
					"IPCountry");
		}finally{
			FileIo.closeStream(in);
		}
		return null;
	}

	private static final RecordBuffer parseDatabase(InputStream inputStream)
			throws NumberFormatException, IOException {
		BufInputStream in =  new BufInputStream(inputStream,
				1024 * 1024);
		// Initial capacity guesses about 32 bytes per line from the bytes available at the start.
		RecordBuffer result =  new RecordBuffer(in.available() / 32);

		ByteArrayBuffer buf =  new ByteArrayBuffer(256);
		boolean error  =  false;
		for(int line =  1; !in.isEof(); ++line) {
			buf.reset();
			in.readUntil(buf, '\n');
			// An empty read at end of input is the text after the last newline, not a record.
			if(buf.remaining() == 0  &&  in.isEof())
				break;
			String[] fields = CharsetUtil.split(buf.decodeString(), ',', true);
			// A record needs bottom, top, code and name; one short line fails the whole parse with
			// IOException.
			if(fields.length < 4)
				{
				Logger.logLevel(
						"Parsing failed as there are to few fields at line " + line + ": " +
								buf.toUtf8String(), 10,
						"IPCountry");
				throw new IOException("Could not parse line " + line + ":" +
						buf.toUtf8String());
			}
			// Bounds are parsed as long so values above Integer.MAX_VALUE are accepted, then
			// narrowed to int, keeping the unsigned 32-bit pattern: 4294967295 becomes -1.
			long bottom = Long.parseLong(CharsetUtil.trimField(fields[0]));
			long top = Long.parseLong(CharsetUtil.trimField(fields[1]));
			String country = CharsetUtil.trimField(fields[2]);

			result.add((int)bottom, (int)top, country);
			// Codes missing from every region still get a one-element set, so lookups by code
			// work.
			if(!regionCountries.containsKey(country))
				{
				HashObjectSet codes =  new HashObjectSet(1);
				codes.add(country);
				regionCountries.put(country, codes);
			}
			if(!countryNames.containsKey(country))
				{
				// A quoted name may contain commas; join the split fields back together.
				String name = CharsetUtil.trimField(fields[3]);
				for(int ix = 4; name.length() != 0  &&  name.charAt(0) == '"'  &&
						ix < fields.length; ++ix)
					name = CharsetUtil.trimField(name + "," + fields[ix]);


				// A leading quote left after joining means no closing quote was found; both end
				// characters are dropped and the load is flagged as having parse errors.
				if(name.length() != 0  &&  name.charAt(0) == '"') {
					error = true;
					name = name.substring(1, name.length() - 1);
					Logger.logLevel(
							"Country name is missing end qouted at line " + line + ": '" +
									name + "'", 10,
							"IPCountry");
				}

				// Only the first name seen for a code is kept; interning shares equal name
				// strings.
				if(name.length() != 0)
					countryNames.put(country, name.trim().intern());
			}
		}
		// fillGaps walks the records in this order, so it depends on this sort.
		result.sort();

		if(error)
			Logger.logLevel("Country database loaded with parse errors. No. entries = " +
					result.count(), 5,
					"IPCountry");
		else
			Logger.logLevel("Country database loaded with no. entries = " + result.count(),
					20, "IPCountry");
		return result;
	}

	// Fills every address range not covered by the database with "-".
	private static RecordBuffer fillGaps(RecordBuffer values) {
		// Null or empty input gives the single record 0..-1, which read as unsigned covers
		// 0..4294967295.
		if(values  ==  null  ||  values.count()  ==  0) {
			RecordBuffer hence =  new RecordBuffer(1);
			hence.add(0, -1, "-");
			return hence;
		}
		RecordBuffer result =  new RecordBuffer(values.count() *  2);
		// ipv4Value is the first address not yet covered, compared unsigned. Example: ranges
		// 10..20 and 30..40 give -:0..9, 10..20, -:21..29, 30..40, then -:41..-1.
		int ipv4Value = 0;
		for(int ix = 0; ix < values.count(); ++ix) {

			if(MathUtils.isUnsignedLess(ipv4Value, values.keyAt(ix)))
				result.add(ipv4Value, values.keyAt(ix) - 1, "-");
			result.copyFrom(values, ix);
			ipv4Value = values.valueAt(ix) + 1;
		}
		if(ipv4Value != 0)
			result.add(ipv4Value, -1, "-");

		return result;
	}



	/**
	 * Starts a refresh when one is due but does not wait for it; the flag is read as it stands.
	 */
	public static boolean isReady() {
		updateIfStale();
		return ready;
	}

	/**
	 * Each code also gets its own one-element set under its own key, so regionCountries answers
	 * both region names and single codes; a code listed in two regions maps to the later one.
	 */
	private static void addRegion(String regionStr) {
		String[] fields = CharsetUtil.split(regionStr, ' ', false);
		String region = fields[0];
		HashObjectSet regionCodes =  new HashObjectSet(fields.length);
		for(int ix = 1; ix < fields.length; ++ix)
			{
			String current = fields[ix];
			regionCodes.add(current);
			countryToRegion.put(current, region);
			HashObjectSet codes =  new HashObjectSet(1);
			codes.add(current);
			regionCountries.put(current, codes);
		}
		regionCountries.put(region, regionCodes);
	}

	static void setReady(boolean ready1) {
		IpCountryDatabase.ready = ready1;
	}

	/**
	 * The gate stays set after a thread starts, and while it is set no further thread starts even
	 * once the interval has passed.
	 */
	public static final void updateIfStale()  {
		// At most one update run every 15 minutes.
		if(System.currentTimeMillis() > lastUpdate  +  900000L &&
				!updateGate.getAndSet(true))
			new OctoThread2("IPCountryUpdater", Thread.MIN_PRIORITY,
					updater).start();
	}

	static String getDatabasePath() {
		return databasePath;
	}

	static AtomicFlag getUpdateGate() {
		return updateGate;
	}


	static RecordBuffer getPrimaryDatabase() {
		return primaryDatabase;
	}

	static long getPrimaryModified() {
		return primaryModified;
	}

	static long getSecondaryModified() {
		return secondaryModified;
	}

	/**
	 * Both loads run on the calling thread.
	 */
	static void reloadDatabases(File newPrimaryFile, String newResourcePath,
			File newSecondaryFile, String newSecondaryResourcePath) {
		loadDatabases(newPrimaryFile, newResourcePath, newSecondaryFile,
				newSecondaryResourcePath);
	}

	static AtomicFlag getSecondaryGate() {
		return secondaryGate;
	}

	static void setLastUpdate(long updateTime) {
		IpCountryDatabase.lastUpdate = updateTime;
	}
}
