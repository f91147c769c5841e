package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * Message texts of one language, read from "<language>.xml" in a resource archive: each child
 * element of the root holds one text, under its element name.
 */
public final class Translator
{
    private final ZipResourceLoader loader;
    private final HashMap texts= new HashMap();

    public Translator(ZipResourceLoader loader)
    { this.loader= loader;
    }

    /**
     * Replaces the texts by those of the given language. If that language cannot be read, no text
     * is left.
     */
    public void setLanguage(String language)
    { texts.clear();
      XmlNode root= language==null? null : loader.loadXml(language+".xml");
      if (root==null)
      { Logger.log("No translations for language "+language, 10, "dynfile");
        return;
      }
      IIterator i= root.childIterator();
      while (i.hasNext2())
      { XmlElement e= (XmlElement) i.next();
        texts.put(e.name(), e.text());
      }
    }

    public Object get(String key)
    { return texts.get(key);
    }
}
