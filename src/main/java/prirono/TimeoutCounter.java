/*
 * Countdown tick that subtracts 1000 from the exam's time left and finishes the exam with code
 * 40001 once the result is zero or below.
 */
package prirono;

public class TimeoutCounter implements Runnable
{
    final UdpExamOperation owner;

    TimeoutCounter(UdpExamOperation p_owner)
    {
        owner = p_owner;
    }

    public void run()
    {
        final UdpExamOperation exam = owner;
        final int timeLeft = UdpExamOperation.getTimeLeft(exam) - 1000;
        UdpExamOperation.setTimeLeft(exam, timeLeft);
        if (timeLeft <= 0) {
            UdpExamOperation.finishWith(owner, 40001);
        }
    }
}
