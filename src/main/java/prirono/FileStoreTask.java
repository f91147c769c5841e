/*
 * Keeps a FileBackedStore together with its primary and backup files, as a SyncComponentBase built
 * with null and 2000.
 */
package prirono;

import java.io.File;

public final class FileStoreTask extends SyncComponentBase { 

	final FileBackedStore outer;
	private File primaryFile;
	private File backupFile;
	
	FileStoreTask(FileBackedStore outer, File primaryFile, File backupFile) {
		super(null, 2000);
		
		this.outer = outer;
		
		this.primaryFile = primaryFile;
		this.backupFile = backupFile;
	}

}
