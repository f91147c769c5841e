/*
 * A status made of a numeric code plus a detail object of any type.
 */
package prirono.syncexec2;

public interface Status {
	int getCode();

	Object getDetail();
}
