package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.PrironoException;

/**
 * <p>
 * The <code>DelimiterTokenizer</code> class allows an application to break a string into tokens by handling a
 * <em>single</em> delimiter character.
 *  
 * <p>
 * A string may contain any number of delimiter-separated tokens. To obtain these tokens, create an instance of this
 * class and repeatedly call the method
 * <code>nextToken</code> to retrieve one token at a time.
 * <p>
 * If the <code>delimiter</code> <b>occur</b> after the last char of the string, there is <em>no</em> empty token. 
 * If two <code>delimiter</code>s are adjacent, the empty token between them is <em>not</em> returned.
 * <p>
 * The following is an example of the use of the tokenizer. The code:
 * 
 * <blockquote>
 * 
 * <pre>
 * DelimiterTokenizer st = new DelimiterTokenizer(&quot;this is a test&quot;, ' ');
 * while (st.hasMoreTokens()) {
 * 	    System.out.println(st.nextToken());
 * }
 * </pre>
 * 
 * </blockquote>
 * 
 * <p>
 * prints the following output:
 * 
 * <blockquote>
 * 
 * <pre>
 * this
 * is
 * a
 * test
 * </pre>
 * 
 * </blockquote>
 * 
 * This class implements IIterator.
 * This means you can iterate over the elements with hasNext2() and next()
 * 
 */

public final  class DelimiterTokenizer implements IIterator
{

    /** Whether the next token has been calculated and is ready (hasToken is correct) **/
    private boolean scanned = false;
    /** Whether there is a token to return. Only correct when scanned is true **/
    private boolean hasToken = false;
    /** The string to split **/
    private final String source;
    
    private boolean consumed = false;

    /** The delimiter to split by **/
    private final char delimiter;

    private int lastStart = -1;
    private int lastEnd = -1;
    private int tokenCount = 0;
    private int cachedCount = -1;
    private int tokenEnd=0, tokenStart=0;
    
    
    /**
     * Counts non-empty tokens in the whole string, regardless of how many have been returned. For
     * "a,,b," with ',' it counts 2.
     */
    private void countTokens() {
    	int count = 0;
    	int prevPos = 0, pos;
    	for (;;) {
    	    pos = source.indexOf(delimiter,prevPos);
    	    if (pos < 0) break;
    	    if (pos != prevPos) count++;
    	    prevPos = pos + 1;
    	}
    	// Text after the last delimiter forms a token. A trailing delimiter adds none.
    	if (prevPos!=source.length()) count++;
    	cachedCount = count;
    }

	/**
	 * Constructs a string tokenizer for the specified string. 
	 * 
	 * @param source
	 *            a string to be parsed.
     * @param delimiter
	 */
	public DelimiterTokenizer(String source, char delimiter) {
		// Null is rejected here, so every later indexOf has a string to work on.
		if (source == null) throw new NullPointerException();
		this.delimiter = delimiter;
		this.source=source;
	}

    /**
     * Finds the next non-empty token after the last returned one.
     */
	private boolean scanToken() {
	    scanned = true;
		// Scanning resumes one past the end of the last token, skipping its delimiter. It starts
		// at 0 because lastEnd begins at -1.
		int pos = lastEnd + 1;
		for(;;) {
			int nextPos = source.indexOf(delimiter, pos);
			// Nothing left to scan.
			if (nextPos < 0 && pos >= source.length()) break;
			// Is it an empty token (not allowed).
			if (nextPos >=0 && nextPos == pos) {pos++;continue;}
			hasToken = true; tokenStart = pos;
			// If not found, it is the rest of the string.
			tokenEnd =   nextPos < 0 ? source.length() : nextPos ;
			return true;
		}
		hasToken = false;
		return false;
	}

	/**
	 * Returns the next token from this string tokenizer.
	 * 
	 * @return the next token from this string tokenizer.
	 * @exception NoSuchElementException
	 *                if there are no more tokens in this tokenizer's string.
	 */
	public String nextToken() {
		// Lazily tokenize.
		if (!scanned) scanToken();
		if (!hasToken) throw new NoSuchElementException();
		consumed=false;
		// Clearing scanned makes the next hasMoreTokens scan from the new lastEnd.
		scanned = false;
		lastStart = tokenStart; lastEnd = tokenEnd;
		tokenCount++;
		return  source.substring(lastStart, lastEnd);
 	}

	/**
	 * Not supported.
	 */
	@Override
	public Object current() {
		throw new PrironoException();
	}


	/** Returns the total number of tokens in the string. */
	@Override
	public int size2() {
		// The count is computed once and kept, since source never changes.
		if (cachedCount == -1) countTokens();
		return cachedCount;
	}

	public boolean hasMoreTokens() {
		// Repeated calls reuse the cached answer instead of rescanning.
		return scanned ? hasToken : scanToken();
	}

	/**
	 * Returns the same value as the <code>hasMoreTokens</code> method. It exists solely in order to implement
	 * the <code>IIterator</code> interface.
	 * 
	 * @return <code>true</code> if there are more tokens; <code>false</code> otherwise.
	 */
	@Override
	public boolean hasNext2() {
		return hasMoreTokens();
	}

	/**
	 * Returns the same value as the <code>nextToken</code> method. It exists solely in order to implement the
	 * <code>IIterator</code> interface.
	 * 
	 * @return the next token from this string tokenizer.
	 * @exception NoSuchElementException
	 *                if there are no more tokens in this tokenizer's string.
	 */
	@Override
	public Object next() {
		return nextToken();
	}
}
