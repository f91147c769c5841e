package prirono.util;

import java.io.File;

import prirono.Logger;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Comparators;

/**
 *
 * Utility that helps to prune logfiles.
 *
 */
public final class FileUtils {

    public static final File currentDir = new File(".");

    public static void pruneLogs(final File dir, final String[] files, final String prefix, final int keep) {
        final CircularArrayList logfiles = new CircularArrayList(files.length);
        for (int c = 0; c < files.length; c++) {
            if (files[c].startsWith(prefix)) {
                logfiles.add(files[c]);
            }
        }
        String[] names = new String[logfiles.size()];
        logfiles.keys(names);
        // A keep of zero or less turns pruning off.
        if ((names != null) && (keep > 0) && (names.length >= keep)) {
            Logger.logLevel((Object) ("Too many logfiles (" + names.length + ") begins with '" + prefix + "' in path '" + dir.getAbsolutePath() + "'. Deleting oldest."), 15, "FileMisc");
            ArraySort.sort(names, Comparators.UNDERSCORE);
            // Deletes names.length - keep + 1 entries from the front of the sorted list. For
            // example, 5 files with keep 3 deletes 3 and leaves 2.
            for (int c = 0; c <= names.length - keep; c++) {
                // The result of delete is not checked, so a file that cannot be removed stays
                // without any notice.
                new File(dir, names[0 + c]).delete();
            }
        }
    }

    /**
     * delete oldest logfiles in a directory to limit their number by keep each staring with a given prefix.
     * @param dir
     * @param prefix
     * @param keep
     */
    public static void pruneLogsIn(final File dir, final String prefix, final int keep) {
        final String files[] = dir.list();
        // File.list returns null when dir is not a readable directory, and pruning is then
        // skipped.
        if (files != null) {
            pruneLogs(dir, files, prefix, keep);
        }
    }

}
