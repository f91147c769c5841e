/*
 * Chained exception that carries a message plus the WriteQueue it was raised for.
 */
package prirono;

import prirono.util.ChainedException;

public final class ContextException extends ChainedException
{
	final WriteQueue context;
	public ContextException(final WriteQueue context,final String message) { super(message); this.context=context; }
}
