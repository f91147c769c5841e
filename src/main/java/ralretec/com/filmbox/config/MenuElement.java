/*
 * A ConfigItem that also records its parent and its child menu elements.
 */
package ralretec.com.filmbox.config;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class MenuElement extends ConfigItem {

	public String parent;
	public ArrayList<MenuElement> SubElements;
	
	public MenuElement() {
		super();
	}

	public MenuElement(Node xmlNode) {
		super(xmlNode);
	}
	
}
