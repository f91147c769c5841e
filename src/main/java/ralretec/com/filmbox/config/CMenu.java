/*
 * Holds a menu's elements as a list of MenuElement.
 */
package ralretec.com.filmbox.config;

import java.util.ArrayList;

public class CMenu {
	public ArrayList<MenuElement> menuElements;
}
