/*
 * Timeout task for a TransportComponent2 examination: if the exam is still running when it fires,
 * it logs and ends the exam through canAccept with code 40001.
 */
package prirono;

public class ProxyExamTimeout implements Runnable
{
    final TransportComponent2 exam;

    ProxyExamTimeout(TransportComponent2 owner)
    {
        exam = owner;
    }

    @Override
    public void run()
    {
        if (exam.isRunning())
        {
            Logger.log((Object) ("We abort the proxy examination because an "
                    + "acceptable level was reached xxx ms ago."),
                    15, "pe.PrExam");
            TransportComponent2.canAccept(exam, 40001);
        }
    }
}
