/*
 * A set of runnables that is run once and then stays closed. run empties it by setting the field
 * to null before running the entries, so any add or addChecked after that, even one made from
 * within an entry, runs the runnable at once and returns false. add puts entries at the head and
 * addChecked at the tail. remove returns false once the set is closed.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.collect.util.HashArraySet;
import prirono.collect.util.IIterator;

public final class RunnableSet implements Runnable {
    private HashArraySet runnables = new HashArraySet(4);

    @Override
    public void run() {
        if (this.runnables!=null) {
            if (this.runnables.isEmpty()) {
                // An empty set is closed all the same.
                this.runnables = null;
            }
            else if (this.runnables.size()==1) {
                // The single entry is taken out before closing so it can still be run.
                Runnable first = (Runnable)this.runnables.getFirstKey();
                this.runnables = null;
                first.run();
            }
            else {
                IIterator it = this.runnables.nodeIterator();
                // The iterator is taken before the field is cleared, and the entries then run in
                // the iterator's order.
                this.runnables = null;
                while(it.hasNext2()) {
                    ((Runnable)it.next()).run();
                }
            }
        }
    }
    public boolean add(Runnable runnable) {
        boolean result = false;
        if (runnable==null) {
            Assert.checkAssertion(false, "Cannot add an null as runnable");
        }
        if (this.runnables==null) {
            runnable.run();
        }
        else {
            result = this.runnables.addToHead(runnable);
        }
        return result;
    }

    public boolean addChecked(Runnable runnable) {
        boolean result = false;
        if (runnable==null) {
            Assert.checkAssertion(false, "Cannot add an null pointer as runnable");
        }
        if (this.runnables ==null) {
            runnable.run();
        }
        else {
            result = this.runnables.addToTail(runnable);
        }
        return result;
    }
    public boolean remove(Runnable participant) {
        boolean result = false;
        if (participant==null) {
            Assert.logAssertion(false, "Asked to unregister a null pointer?");
        }
        result = this.runnables!=null? this.runnables.removeKey(participant): result;
        return result;
    }

    public boolean isClosed() {
        return this.runnables==null;
    }
}
