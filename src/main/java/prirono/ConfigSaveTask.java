package prirono;

import java.io.File;

/**
 * Component that saves the configuration of its FileBackedStore to a temporary file.
 */
public final class ConfigSaveTask extends SyncComponentBase {

	final FileBackedStore outer;
	private File tempFile;

	ConfigSaveTask(FileBackedStore outer, File tempFile) {
		super(null, 2000);

		this.outer = outer;

		this.tempFile = tempFile;
	}

}
