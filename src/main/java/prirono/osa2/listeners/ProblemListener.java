/*
 * Callback that is handed a Problem from the prirono.stream package.
 */
package prirono.osa2.listeners;

import prirono.stream.Problem;

public interface ProblemListener {
    void gotProblem(Problem problem);
}
