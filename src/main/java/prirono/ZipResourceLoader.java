/*
 * Reads a named entry out of a zip file after loading the whole file into memory, and can parse
 * the entry's bytes as XML. Failures are logged and yield null instead of throwing.
 */
package prirono;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import prirono.util.ChainedException;
import prirono.util.FileIo;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public final class ZipResourceLoader
{
    public byte[] readZipEntry(String filename)
    {
        ZipInputStream zis= null;
        byte[] piece= null;
        try
        { prirono.util.OctoBuffer buf= new prirono.util.OctoBuffer();
          // The file is read whole into the buffer with a limit argument of 5242880 bytes, 5 MiB,
          // before unzipping from memory.
          FileIo.readFileInto(buf, file, 5242880);
          zis= new ZipInputStream(buf.readRecord());
          
          ZipEntry zE;
          
          while ((zE=zis.getNextEntry())!=null)
          { 
            if (zE.getName().equals(filename))
            { 
              // Reads as many bytes as the entry header declares.
              piece= FileIo.readBytes(zis, (int) zE.getSize() );
              break;
          }   }

          // zE is null only when the loop ran out of entries, because a match breaks out with zE
          // still set.
          if (zE==null) Logger.log("Did not find file "+filename, 10, "dynfile");
        } 
        catch (IOException e)
        { Logger.logWith(e, "When loading file "+filename, 138, "dynfile"); }
        finally { FileIo.closeStream(zis); }
        return piece;
    }

    public XmlNode loadXml(String filename)
    { byte[] contents= readZipEntry(filename);
      XmlNode root= null;

        if (contents!=null)
        { try { root= XmlParser.parse(contents); }
          catch (ChainedException e) { Logger.logWith(e, "When parsing file "+filename, 138, "dynfile"); }
        }
        return root;
    }
  

    public ZipResourceLoader(File f)
    { file= f;
    }

    private final File file;
}
