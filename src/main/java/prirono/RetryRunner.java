/*
 * Holds the HttpWriteChannel it was built with; static getOwner returns it.
 */
package prirono;

public class RetryRunner {
    final HttpWriteChannel owner;

    RetryRunner(HttpWriteChannel owner) {
        this.owner = owner;
    }

    static HttpWriteChannel getOwner(RetryRunner runner) {
        return runner.owner;
    }
}
