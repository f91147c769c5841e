/*
 * Holds an XML configuration, read under lock, and queues at construction the tasks that persist
 * it. With a file, a ConfigSaveTask writing a sibling ".tmp" file is queued before a FileStoreTask
 * given both paths, so store.xml is paired with store.xml.tmp; without a file only a FileStoreTask
 * with null paths is queued.
 */
package prirono;

import java.io.File;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.Stoppable;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;

public final class FileBackedStore implements Connector2
{
	final Monitor lock			=Monitor.create(this);
	final CircularArrayList ops	=new CircularArrayList();
	XmlElement config;
	NullTransport current		;
	boolean closed				;
	
	public FileBackedStore(final XmlElement initConfig,final File configFile)
	{
		this.config=initConfig;
		this.current=null;
		if(configFile==null) ops.add(new FileStoreTask(this,null,null));
		else
		{
			final File configFileTemp=new File(configFile.toString()+".tmp");
			ops.add(new ConfigSaveTask(this,configFileTemp));
			ops.add(new FileStoreTask(this,configFileTemp,configFile));
		}
	}

	public Stoppable createComponent(final SyncTSComponent context,final ComponentSettings settings)
	{
		final ComponentBinding cb=new ComponentBinding(this,context,settings);
		cb.detach();
		return cb;
	}
	public XmlElement getConfig() { synchronized(lock) { return config; }}
}
