/*
 * Declares a type with no fields, constructors or methods of its own.
 */
package ralretec.com.filmbox.objects;

public class UserMenuItem {
}
