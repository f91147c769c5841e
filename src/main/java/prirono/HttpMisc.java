/*
 * Static HTTP helpers: status reason phrases, parsing and writing query strings and parameter
 * lists, decoding fields that may be gzip-compressed, quoting values, formatting dates, and
 * working out a cache lifetime from the Cache-Control, Expires and Date headers. parseMap builds
 * on parseParams, and parseQuery passes each pair to a PropertyHandler after running it through
 * decodeField. TRUE_VALUE marks a key given without a value, and writeQuery writes that key bare,
 * so such flags come back out the way they went in.
 */
package prirono;

import java.io.IOException;

import prirono.collect.util.BaseMap;
import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AbstractTextAppender;
import prirono.util.ChainedException;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.DateTimeValue;
import prirono.util.FormCodec;
import prirono.util.IsoDateWriter;
import prirono.util.OctoBuffer;
import prirono.util.StringCodec;
import prirono.util.ByteOrderUtil;

/** Utility methods related to the HTTP protocol */
public final class HttpMisc
{
	/**
	 * Known codes map to fixed phrases; any other code is logged at level 5 and gets a generic
	 * text, e.g. 418 gives "HTTP response 418".
	 */
	public static String statusReason(int protocolError)
	{
		String reason;
		switch (protocolError)
		{
			// 2xx success
			case 200: reason="OK"; break;
			case 201: reason="Created"; break;
			case 202: reason="Accepted"; break;
			case 204: reason="No Content"; break;
			case 206: reason="Partial content"; break;
			// 3xx redirection
			case 300: reason="Multiple choices"; break;
			case 301: reason="Moved Permanently"; break;
			case 302: reason="Moved Temporarily"; break;
			case 303: reason="See Other"; break;
			case 304: reason="Not Modified"; break;
			case 305: reason="Use proxy"; break;
			case 307: reason="Temporary Redirect"; break;
			// 4xx client error
			case 400: reason="Bad Request"; break;
			case 401: reason="Unauthorized"; break;
			case 403: reason="Forbidden"; break;
			case 404: reason="Not Found"; break;
			case 405: reason="Method not allowed"; break;
			case 406: reason="Not acceptable"; break;
			case 407: reason="Authentication Required"; break;
			case 409: reason="Conflict"; break;
			case 410: reason="Gone"; break;
			case 411: reason="Length Required"; break;
			case 412: reason="Precondition failed"; break;
			case 413: reason="Request entity too large"; break;
			case 415: reason="Unsupported media type"; break;
			case 416: reason="Requested Range Not Satisfiable"; break;
			// 5xx server error
			case 500: reason="Internal Server Error"; break;
			case 501: reason="Not Implemented"; break;
			case 502: reason="Bad Gateway"; break;
			case 503: reason="Service Unavailable"; break;
			case 504: reason="Gateway Timeout"; break;
			default:
			{ Logger.logLevel((Object)("Code number "+protocolError+" unknown - add it to the switch case!"),5,"HttpMisc");
			  reason="HTTP response "+protocolError; }
		}
		return reason;
	}

	/**
	 * With urlDecode only the names are URL-decoded by parseParams; the values are kept as parsed.
	 */
	public static MapCollection parseMap(String name, boolean urlDecode, char itemSep)
	{
		HashMap http = new HashMap();
		parseParams(http,name,urlDecode,itemSep);
		return http;
	}

	/**
	 * @return     the time at which a cached response expires, or 0 when it must be
	 *             revalidated before being served from the cache.
	 */
	public static long cacheExpiry(SyncTSComponent source, HttpResponseHeader http)
	{
		// Set only by a "public" directive when there is no max-age; it lets a response without
		// Expires be cached for two hours whatever its status.
		boolean cacheRetain = false;
		String cacheControlStr = http.getHeader(HeaderName.CACHE_CONTROL);
		if (cacheControlStr!=null)
		{
			// Directives are split on commas and names are trimmed, so "public, max-age=60" yields
			// the keys "public" and "max-age". Because no-cache is checked first, it wins over
			// max-age.
			MapCollection ccp = parseMap(cacheControlStr,true,',');
			if (ccp.containsKey("no-cache"))
			{ return 0; }
			else
			 {
				// max-age is in seconds: "max-age=60" at local time T gives T+60000. A non-integer
				// value, or a bare "max-age" whose value is null, makes parseInt throw, and the
				// result is 0.
				if (ccp.containsKey("max-age"))
				 {  try { return Integer.parseInt((String)ccp.get("max-age"))*1000L+source.currentTime(); }
					 catch (NumberFormatException e)
					 { Logger.logLevel((Object)("Strange max-age in cache-control: "+cacheControlStr),12,"HttpMisc");
					   return 0; }}
				else cacheRetain = ccp.containsKey("public");
			}
		}

		// Expires is read only when Cache-Control has neither no-cache nor max-age.
		String expirationDateStr = http.getHeader(HeaderName.EXPIRES);
		long tryLater;
		if (expirationDateStr!=null)
		 {
			DateTimeValue then;
			try { then = DateTimeValue.parse(expirationDateStr,0); }
			catch (ChainedException e)
			{ Logger.logLevel((Object)("Cannot parse HTTP expires: "+expirationDateStr),12,"HttpMisc");
			  return 0; }
			long timeBase;
			// A ready source uses its own clock as the base, so the result is the Expires time
			// itself. Otherwise the server's Date header is the base, and a missing or unparsable
			// Date gives 0.
			if (source.isReady()) timeBase=source.currentTime();
			else
			 {   String serverDateStr = http.getHeader(HeaderName.DATE);
				 if (serverDateStr==null) { Logger.logLevel((Object)"Cache-expiring immediately when there's no date header",12,"HttpMisc"); return 0; }
				 try { timeBase=DateTimeValue.parse(serverDateStr,0).millis; }
				 catch (ChainedException e)
				 { Logger.logLevel((Object)("Cannot parse HTTP date: "+serverDateStr),12,"HttpMisc"); return 0; }}
			long currentTime=source.currentTime();
			// This carries the gap between Expires and the base over to the local clock: Expires
			// 10:05 with Date 10:00 at local time T gives T+300000.
			tryLater=then.millis-timeBase+currentTime;
		}
		else
		 {   if (!cacheRetain)
			 {
				// Without Expires or "public", only these statuses get the two-hour default; every
				// other status gives 0.
				switch (http.getStatusCode())
				{
					case 200:
					case 203:
					case 206:
					case 300:
					case 301:
					case 410:
						break;
					default:
						return 0;
				}
			 }
			// Expires the response 2 hours from now:
			tryLater=source.currentTime()+(1000*60*60*2);
		 }
		return tryLater; }

	/**
	 * Pieces are split on '&'. A piece without '=' maps to TRUE_VALUE; otherwise it is split at
	 * the first '=', so "a=b=c&d" gives a→"b=c" and d→TRUE_VALUE. Both sides go through
	 * decodeField.
	 */
	public static void parseQuery(String url, PropertyHandler p) throws ChainedException
	{
		String stmts[] = CharsetUtil.split(url,'&',false);
		for(int i=0; i<stmts.length; i++)
		{
			String kv = stmts[i];
			int eq = kv.indexOf("=");
			if (eq<0) p.onEntry(decodeField(kv),TRUE_VALUE);
			else p.onEntry(decodeField(kv.substring(0,eq)),decodeField(kv.substring(eq+1)));
		}
	}

	/**
	 * Text starting with "GZIP" has its remainder turned into bytes by StringCodec.decoder and
	 * gunzipped with a limit of 1024*1024*16 (16 MiB). An IOException is logged and rethrown as a
	 * ChainedException.
	 */
	public static String decodeBody(String in, char SEP) throws ChainedException
	{
		String decoded;
		if (in.startsWith("GZIP"))
		{
			String osdlError=in.substring(4);
			OctoBuffer upload = new OctoBuffer(StringCodec.decoder.decode(osdlError));
			try { decoded = ByteOrderUtil.gunzip(upload,1024*1024*16).toText(); }
			catch (IOException e)
			{ Logger.logFull(e,"Unzip failed",138,"HttpMisc");
			  throw new ChainedException(""+e); }
		}
		else
		 {
			// The replacement runs before decodeText, so only literal SEP characters become
			// spaces.
			in=in.replace(SEP,' ');
			decoded = StringCodec.decodeText(in); }
		return decoded;
	}

	/**
	 * 'GMT' is quoted literal text in the pattern, so the pattern itself converts no time zone.
	 */
	public static String formatHttpDate(DateTimeValue millis)
	{ return millis.format("EEE, dd MMM yyyy HH:mm:ss 'GMT'"); }

	/** Writes the input in double quotes, backslash-escaping any '"' in it */
	public static void writeQuoted(AbstractTextAppender out, String input)
	{
		out.appendChar('"');
		// Input without a quote character is written unchanged; otherwise the pieces between
		// quotes are joined with \", so a"b is written as "a\"b".
		if (input.indexOf('"')<0) out.appendNullable(input);
		else
		{
			String[] parts = CharsetUtil.split(input,'"',true);
			for (int i=0; i<parts.length; i++)
			{ if (i!=0) out.appendChar('\\').appendChar('"');
				out.appendNullable(parts[i]); }
		}
		out.appendChar('"');
	}

	/**
	 * A '+' becomes a space, and a field starting with "GZIP" is decompressed, as decodeBody does.
	 */
	public static String decodeField(String name) throws ChainedException { return decodeBody(name,'+'); }


	/** Value of a parameter given without a value; compared by identity. */
	public static final String TRUE_VALUE = new String("true");


	/**
	 * Pairs are joined by '&', with form encoding applied to both keys and values. A null value,
	 * or the TRUE_VALUE instance itself, writes the key alone; a separately built "true" string is
	 * written as key=true, because TRUE_VALUE is compared by identity. An empty map writes
	 * nothing.
	 */
	public static void writeQuery(MapCollection query, AbstractTextAppender out)
	{
		if (!query.isEmpty())
		{
			IMapIterator i;
			String key, value;
			for(i=query.mapIterator_2();;)
			{ key=(String)i.next(); value=(String)i.currentValue();
			  FormCodec.DEFAULT.encode(out,key);
			  if (value!=null && value!=TRUE_VALUE) FormCodec.DEFAULT.encode(out.appendChar('='),value);
			  // The check comes after the write, so there is no trailing '&'. The first next() is
			  // valid because the map is known to be non-empty.
			  if (!i.hasNext2()) break;
			  out.appendNullable("&"); }
		}
	}

	/** Splits name=value pairs separated by SEP into the map; values may be quoted with backslash escapes. */
	public static void parseParams(BaseMap targetMap, String text, boolean decodeCoded, char SEP)
	{
		int next;
		// Each pass handles the text from b up to next, which is the following SEP or the end of
		// the text.
		for (int b=0; b<text.length(); b=next+1)
		 {
			next=text.indexOf(SEP,b);
			if (next<0) next=text.length();
			int name_end=text.indexOf('=',b);
			// An '=' beyond this item's separator belongs to a later item, so "a;b=1" gives
			// a→null.
			if (name_end<0 || name_end>next) name_end=next;
			String param_name=text.substring(b,name_end).trim(),
				   param_value;
			if (name_end==next) param_value=null;
			else
			{
				int v;
				for(v=name_end+1; v<next && Character.isWhitespace(text.charAt(v)); v++);
				// "a=" or "a=   " gives the empty string rather than null.
				if (v==next) param_value="";
				else if (text.charAt(v)=='"')
					{
						CharArray cha = new CharArray();
						char ch;
						// A quoted value is scanned past its own SEP up to the closing quote, so
						// it may contain SEP. A backslash takes the next character literally, and
						// an unclosed quote runs to the end of the text.
						for(v++; v<text.length(); v++)
						{
							ch=text.charAt(v);
							if (ch=='"') break;
							if (ch=='\\' && v+1<text.length())
								cha.appendChar2(text.charAt(++v));
							else
								cha.appendChar2(ch);
						}
						param_value=cha.toString();
						// Anything between the closing quote and the next SEP is dropped:
						// 'a="x"y;b=2' gives a→x and b→2.
						int next_next=text.indexOf(SEP,v);
						next=next_next<0?text.length():next_next; }
				else
						param_value=text.substring(v,next).trim();
			}
			// Only the name is URL-decoded; the value is kept exactly as parsed.
			targetMap.put(decodeCoded?CharsetUtil.decodeUrl(param_name):param_name,param_value); }
	}

	/**
	 * The '&'-separated pairs from parseQuery are collected into a new HashMap through OptionMap,
	 * so keys and values are decoded by decodeField.
	 */
	public static HashMap parseParamsMap(String params) throws ChainedException
	{
		HashMap o = new HashMap(3);
		parseQuery(params,new OptionMap(o));
		return o;
	}

	public static DateTimeValue parseDate(String srcDate) throws ChainedException
	{ return IsoDateWriter.parse(srcDate); }

	/** Formats the given time as an HTTP date. */
	public static String formatDate(long millis)	{ return formatHttpDate(new IsoDateWriter(millis)); }
}
