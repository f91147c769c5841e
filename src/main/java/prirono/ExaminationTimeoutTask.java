/*
 * On timeout, moves the examiner's owner to its next proxy, resets the retry delays and clears the
 * active proxy. If the owner's result is already done, it asks for a fresh proxy examination.
 */
package prirono;

public class ExaminationTimeoutTask implements Runnable {

    final ProxyExaminer3 examiner;

    @Override
    public void run() {
        examiner.status = ProxyExaminer3.getOwner(examiner).nextProxy();
        // The loop bound of 2 requires the retry delay array to hold at least two entries.
        for (int i = 0; i < 2; i++)
            ProxyExaminer3.getRetryDelays(examiner)[i].reset();

        ProxyExaminer3.setActiveProxy(examiner, null);
        if (ProxyExaminer3.getOwner(examiner).getResult().done) {
            Logger.logLevel("Requests a proxy examination due to timeout.", 15, "pxy.back");
            ProxyExaminer3.runUpdateProxy(examiner);
        }
    }

    ExaminationTimeoutTask(ProxyExaminer3 pde) {
        examiner = pde;
    }
}
