/*
 * Static helpers that each take one service failure from ProblemFactory and wrap it with
 * OsaBridge.wrapProblem, so callers receive a ready Problem for a bind failure, an unsupported
 * architecture with its message, a lost connection or a client shutdown.
 */
package prirono.p.android.osa;

import prirono.client.ProblemFactory;
import prirono.stream.OsaBridge;
import prirono.stream.Problem;

public final class AndroidServiceProblem extends Object {

    public static Problem bindError() {
        return OsaBridge.wrapProblem(ProblemFactory.serviceBindError());
    }

    public static Problem unsupportedArchitecture(final String errorMessage) {
        return OsaBridge.wrapProblem(ProblemFactory.unsupportedArchitecture(errorMessage));
    }

    public static Problem connectionLost() {
        return OsaBridge.wrapProblem(ProblemFactory.serviceConnError());
    }

    public static Problem octoClientShutdown() {
        return OsaBridge.wrapProblem(ProblemFactory.serviceShutdown());
    }
}
