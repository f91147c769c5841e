/*
 * Socket handler base with a static test that counts a missing handler, or one that is a
 * ReadyCheck reporting isReady3, as idle.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract class IdleAwareComponent 
extends AbstractSocketHandler 
implements ReadyCheck {
    public static boolean isNullOrIdle(ResultHandler aFtr) {
        return aFtr == null ||
                aFtr instanceof ReadyCheck && ((ReadyCheck)aFtr).isReady3();
    }

    protected IdleAwareComponent(SyncTSComponent aBase) {
        super(aBase);
    }
}
