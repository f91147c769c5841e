/*
 * Applies a proxy examination outcome to the owner of a connection task: the examiner's proxy when
 * it finished, otherwise null.
 */
package prirono;

public class CallbackTask2 implements Runnable
{
    public void run()
    { if (result.isDone()) ProxyExaminer4.applyProxyResult(CreateConnectionTask.getOwner(target), result.getProxy());
      else            ProxyExaminer4.applyProxyResult(CreateConnectionTask.getOwner(target), (ProxyConfig) null);
    }

    CallbackTask2(final CreateConnectionTask target, final ProxyExaminer2 result)
    {
        this.target = target;
        this.result = result;
    }

    final CreateConnectionTask target;
    private final ProxyExaminer2 result;
}
