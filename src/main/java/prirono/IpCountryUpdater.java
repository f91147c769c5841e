/*
 * Reloads the IP country tables when needed, then releases whoever waits on the update.
 * runThrowing times loadDatabase and, in a finally block, does the rest: it records the update
 * time, opens and signals the secondary gate, recomputes readiness, clears the update gate and
 * runs the database lock action. Because of the finally block, waiters are released even if
 * loading throws.
 */
package prirono;

import java.io.File;

/**
 * Reloads the IP country database when its files have changed.
 */
public class IpCountryUpdater implements ThrowingRunnable {


    @Override
    public void runThrowing() {
        try {
            long start = System.currentTimeMillis();
            loadDatabase();
            Logger.logLevel((Object) (
                    "IPCountry updated. It took " +
                    (System.currentTimeMillis() - start) + " ms."),
                    20, "IPCountry");
        }
        finally {
            {
                IpCountryDatabase.setLastUpdate(System.currentTimeMillis());
                // The gate is set and signalled under its own monitor, so woken threads see the
                // new value. The ready flag requires a primary database with at least one entry.
                synchronized(IpCountryDatabase.getSecondaryGate()) {
                    IpCountryDatabase.getSecondaryGate().getAndSet(true);
                    IpCountryDatabase.getSecondaryGate().signalAll();
                    IpCountryDatabase.setReady(IpCountryDatabase.getPrimaryDatabase() != null &&
                            IpCountryDatabase.getPrimaryDatabase().count() > 0);
                }
                IpCountryDatabase.getUpdateGate().getAndSet(false);

                IpCountryDatabase.lock.run();
            }
        }
    }


    private void loadDatabase() {
        File secondaryFile = null;
        File file = null;

        boolean newerFile = false;

        // A null path loads the built-in resources, and an empty path disables loading entirely.
        // Otherwise the configured file and an IPSpecial.csv in the same directory are checked.
        if (IpCountryDatabase.getDatabasePath() == null) {
        	Logger.logLevel((Object) ("The IpDatabaseFile is not specified. "+
        			"Loading as java resources"), 10, "IPCountry");
        }
        else if (IpCountryDatabase.getDatabasePath().length() == 0) {
        	return;
        }
        else {
            file = new File(IpCountryDatabase.getDatabasePath());

            secondaryFile = new File(
                file.getParent() == null ? "IPSpecial.csv" :
                        file.getParent() + File.separator + "IPSpecial.csv");

            // A file counts as newer whenever its modification time differs from the recorded one,
            // in either direction. A missing primary file cannot make newerFile true by itself.
            newerFile = file.exists() &&
                (file.lastModified() != IpCountryDatabase.getPrimaryModified());

            if (secondaryFile.exists() &&
                    secondaryFile.lastModified() != IpCountryDatabase.getSecondaryModified()) {
                newerFile = true;
            }
        }

        // A reload also happens when nothing is loaded yet, so with a null path the resources are
        // read only on the first run.
        if (newerFile || IpCountryDatabase.getPrimaryDatabase() == null) {
            IpCountryDatabase.reloadDatabases(
                file,
                "prirono/resources/IPCountry.csv",
                secondaryFile,
                "prirono/resources/IPSpecial.csv");
        }

        if (IpCountryDatabase.getPrimaryDatabase() == null) {
            Assert.checkAssertion(false, "No IPCountry database found");
        }
    }

    IpCountryUpdater() {}
}
