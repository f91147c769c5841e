/*
 * Write-readiness callback for a SampledComponent: it samples again and shuts the owner down on an
 * error code. Otherwise, once the code differs from the stored one and is no longer 10000, it
 * records the code, unbinds itself and runs finishTask when one is set.
 */
package prirono.syncexec2;

import prirono.Callback2;

public class ChildStatusListener implements Callback2 {
    final SampledComponent owner;

    ChildStatusListener(SampledComponent owner) {
        this.owner = owner;
    }

    @Override
    public void invoke() {
        int worker = owner.sample();
        if (StatusMessages.isErrorCode(worker)) {
            SampledComponent.applyStatusTo(owner, worker);
        }
        else if (worker != SampledComponent.getStatus(owner)) {
            SampledComponent.updateStatus(owner, worker);
            if (worker != 10000) {
                owner.unbindListener(SampledComponent.getSource(owner), this);
                if (owner.finishTask != null) {
                    owner.finishTask.run();
                }
            }
        }
    }
}
