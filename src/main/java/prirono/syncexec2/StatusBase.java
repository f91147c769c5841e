/*
 * Holds a status code and an optional reason object, and answers status queries from them.
 * getStatusName prefers the reason's text and falls back to describing the code. requestShutdown
 * comes from CompletableBase.
 */
package prirono.syncexec2;

public abstract class StatusBase extends CompletableBase implements ShutdownEndpoint {
    protected Object value;
    /**
     * Starts at 10000. isDone matches only 40001, while isShutdown and hasRunningStatus go by
     * StatusMessages classes.
     */
    protected int status = 10000;

    @Override
    public final Object getReason() {
        return this.value;
    }
    @Override
    public String getStatusName() {
        return this.value!=null? this.value.toString(): StatusMessages.describe(this.status);
    }
    /**
     * Only 40001 counts as done; other shutdown codes are not done.
     */
    @Override
    public final boolean isDone() {
        return this.status==40001;
    }
    @Override
    public final int getStatusCode() {
        return this.status;
    }
    @Override
    public final boolean isShutdown() {
        return StatusMessages.isErrorCode(this.status);
    }
    @Override
    public final boolean hasRunningStatus() {
        return StatusMessages.isRunningCode(this.status);
    }
}
