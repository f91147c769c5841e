/*
 * Logs the examiner's final status name at level 15, but only when ProxyExaminer2 debug mode is
 * on; otherwise it does nothing.
 */
package prirono;

public class ProxyExaminerReportTask implements Runnable
{
	final ProxyExaminer2 examiner;

	ProxyExaminerReportTask(ProxyExaminer2 t)
	{
		examiner = t;
	}

	@Override
	public void run()
	{
		if (ProxyExaminer2.isDebugMode())
		{
			Logger.logLevel("ProxyExaminer3 has finished with status " + examiner.getStatusName(), 15, "pe.PrEx3");
		}
	}
}
