package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlNode;

/**
 * A request to the directory service for a set of content keys; the answers
 * are collected and delivered in the order of the keys.
 */
public final class DirectoryLookup extends RunnableComponent
{

    private int pendingCount = 0;

    private final String[] keys;
    private final ContentSource[] answers;
    private final HashMap results;
    private final DirserverQuery context;

    protected boolean shouldIgnoreError(String selector, int status)
    {
        // Every error is ignored except status 40105 while in state 30001.
        if (status != 40105 ||
                getStatusCode() != 30001)
            return true;
        return false;
    }

    /**
     * Create, but do not send, a directory query for a set of content keys.
     * Without a query context, one is taken from parentContext.
     */
    public DirectoryLookup(DirserverQuery context,
            SyncTSComponent parentContext, String[] keys)
    {
        super(parentContext);
        this.keys = keys;
        // One answer slot per key. The result map is sized at twice the key count.
        answers = new ContentSource[keys.length];
        results = new HashMap(keys.length * 2);
        this.context = context == null ? DirserverQuery
                .get(parentContext) : context;
    }

    /*
     * deliver results in the order of the keys once none are pending
     */
    private final void deliverAnswers()
    {
        // Delivery waits until no answers are pending and the lookup is still active. State 30001
        // marks all answers in, which getValue checks.
        if (pendingCount == 0 && isRunning())
        {
            swapStatus(30001);
            int i = 0;
            while (i < keys.length)
            {
                TimedXmlNode retrieved = (TimedXmlNode) results
                        .get(keys[i]);
                onValueReceived(keys[i], retrieved.node);
                // onValueReceived may shut the lookup down; the remaining keys are then not
                // delivered.
                if (isShutdown())
                    return;
                i++;
            }
        }
    }

    /**
     * Obtain the result node for some content key as set by the constructor.
     * The node is not available until all answers are in.
     */
    public final XmlNode getValue(String contentKey)
    {
        // After shutdown, the early-call check is skipped and whatever is stored is returned,
        // possibly null.
        if (!isShutdown() && getStatusCode() != 30001)
            Assert.check(false, "DirectoryAnswer.getValue("
                    + contentKey + ") called before "
                    + "all answers are in");
        Object xml =
            results.get(contentKey);
        return xml != null ? ((TimedXmlNode) xml).node : null;
    }

    /*
     * store an answer; a first answer for an asked-for key lowers the
     * pending count
     */
    private void storeAnswer(String contentKey, TimedXmlNode node,
            boolean registering)
    {
        // A key mapped to null is an asked-for key still pending. Its first answer lowers the
        // count; later answers only replace the node.
        if (results.get(contentKey) == null)
        {
            if (results.containsKey(contentKey))
                pendingCount--;
            else if (!registering)
                Assert.check(false, "OctodirLookup "
                        + "got unasked-for datum with "
                        + "key " + contentKey);
        }
        results.put(contentKey, node);
    }

    @Override
    protected void onInit()
    {
        // An empty key list completes at once, without queuing a query.
        if (keys.length == 0)
            shutdownWithCode(40001);
        else
        {
            context.scheduler.scheduleMT(new DirectoryQueryTask(this));
        }
    }

    protected void onValueReceived(String selector, XmlNode messageNode)
    {
        // The default completes with 40001 on the first delivered key.
        shutdownWithCode(40001);
    }

    static DirserverQuery getContext(DirectoryLookup e)
    {
        return e.context;
    }

    static boolean testFlag(DirectoryLookup e, int flag)
    {
        return e.shutdownWithCode(flag);
    }

    static void storeAnswerFor(DirectoryLookup e, String contentKey,
            TimedXmlNode nodeString, boolean registering)
    {
        e.storeAnswer(contentKey, nodeString, registering);
    }

    final void postAnswer(String key, TimedXmlNode n, int note)
    {
        component.scheduleMT(new RegistrationTask(this, key, n, note));
    }

    @Override
    protected final void onPrepare()
    {
        // Listeners are notified through the query context's component before the base shutdown
        // runs.
        context.scheduler.scheduleMT(
                new ListenerNotifier(this));
        super.onPrepare();
    }

    static void deliverAnswersFor(DirectoryLookup e)
    {
        e.deliverAnswers();
    }

    static ContentSource[] getAnswers(DirectoryLookup e)
    {
        return e.answers;
    }

    static void setPendingCount(DirectoryLookup e, int count)
    {
        e.pendingCount = count;
    }

    static int getPendingCount(DirectoryLookup e)
    {
        return e.pendingCount;
    }

    static String[] getKeys(DirectoryLookup e)
    {
        return e.keys;
    }

    static HashMap getResults(DirectoryLookup e)
    {
        return e.results;
    }
}
