/*
 * Text source that writes "We sent" directly followed by the count, a space and the label; e.g.
 * count 3 and label "x" give "We sent3 x".
 */
package prirono;

import prirono.util.AbstractTextAppender;
import prirono.util.AbstractTextSource;

public class SentNotice extends AbstractTextSource {
	@Override
	public AbstractTextAppender copyTo(final AbstractTextAppender appender) {
		return appender.appendNullable("We sent").appendInt(this.count).appendChar(' ').appendNullable(this.label);
	}

	SentNotice(final DispatchedHttpRequest request, final int i, final String s) {
		super();
		this.request = request;
		this.count = i;
		this.label = s;
	}

	final DispatchedHttpRequest request;

	private final int count;

	private final String label;
}
