package prirono;

public class ProxyExamTimeout implements Runnable
{
    final ProxyExam exam;

    ProxyExamTimeout(ProxyExam owner)
    {
        exam = owner;
    }

    @Override
    public void run()
    {
        // Does nothing if the exam already ended. Otherwise it finishes with 40001.
        if (exam.isRunning())
        {
            Logger.log((Object) ("We abort the proxy examination because an "
                    + "acceptable level was reached xxx ms ago."),
                    15, "pe.PrExam");
            ProxyExam.shutdownWithCode(exam, 40001);
        }
    }
}
