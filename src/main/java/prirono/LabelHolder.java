/*
 * Holds one label string, fixed at construction.
 */
package prirono;

public final
class LabelHolder {
	final String label;
	
	LabelHolder(String $) {
		this.label = $;
	}
}
