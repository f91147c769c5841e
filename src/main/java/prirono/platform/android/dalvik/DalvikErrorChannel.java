/*
 * Answers an unsupported session request with a channel that shuts itself down with code 40104
 * while it is being constructed and ignores any node it is given.
 */
package prirono.platform.android.dalvik;

import prirono.client.BaseChannel;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;

public final class DalvikErrorChannel extends BaseChannel
{
  final DalvikOperation operation;
  
  public DalvikErrorChannel(DalvikOperation operation_, SyncTSComponent component)
  {
    super(component);
    operation=operation_;
    shutdownWithCode(40104);      
  }
  
@Override
  protected void processNode(XmlNode toProcess)
    throws ChainedException
  {
    return;
  }
  
}
