/*
 * A single action without arguments or result, run through execute.
 */
package prirono;

public interface Executable {
    void execute();
}
