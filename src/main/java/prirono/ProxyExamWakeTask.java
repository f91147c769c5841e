/*
 * Runs when proxy examinations have outlasted their expected time, as the log text says can happen
 * after a notebook wakes from sleep, and ends the examiner with TIMEOUT status.
 */
package prirono;

import prirono.syncexec2.StatusCodes;

public class ProxyExamWakeTask implements Runnable {

    final ProxyExaminer2 examiner;

    @Override
    public void run() {
        Logger.logLevel("All proxy examinations should have finished by now.\nProbably we are running on a notebook which has just awakened from sleep mode.", 10, "pe.PrEx3");
        ProxyExaminer2.handleStatusFor(examiner, StatusCodes.TIMEOUT);
    }

    ProxyExamWakeTask(ProxyExaminer2 pe) {
        examiner = pe;
    }
}
