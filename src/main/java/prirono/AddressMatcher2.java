/*
 * Tests an int against three fixed bit patterns, each compared under its own mask; any one match
 * returns true.
 */
package prirono;

public final class AddressMatcher2 {

    public static boolean matchesSignature(int i) {
        if ((0xe0e0 & i) == 16448 || (0xffc0 & i) == 15424 || (0xffff & i) == 34463)
            return true;
        else
            return false;
    }
}
