package prirono;

import prirono.collect.util.HashMap;

/**
 * Asks the directory client for the keys of one lookup, on the client's component. Each key is
 * marked pending and gets its content source; answers the source already holds are posted to the
 * lookup like later ones.
 */
public class DirectoryQueryTask implements Runnable
{
    final DirectoryLookup owner;

    DirectoryQueryTask(DirectoryLookup owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        if (owner.isShutdown())
            return;
        final String[] keys = DirectoryLookup.getKeys(owner);
        final ContentSource[] answers = DirectoryLookup.getAnswers(owner);
        final HashMap results = DirectoryLookup.getResults(owner);
        // A key asked for twice is pending once.
        int pending = 0;
        for (int i = 0; i < keys.length; i++)
        {
            if (!results.containsKey(keys[i]))
            {
                results.put(keys[i], null);
                pending++;
            }
        }
        DirectoryLookup.setPendingCount(owner, pending);
        final DirserverQuery client = DirectoryLookup.getContext(owner);
        for (int i = 0; i < keys.length; i++)
        {
            answers[i] = client.sourceFor(keys[i]);
            final TimedXmlNode known = answers[i].read(owner);
            if (known != null)
                owner.postAnswer(keys[i], known, 40001);
        }
    }
}
