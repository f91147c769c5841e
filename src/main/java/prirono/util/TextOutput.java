package prirono.util;

/**
 * Something characters can be written to; {@link CharArray} is one.
 */
public interface TextOutput {

  AbstractTextAppender appendChar(char c);
}
