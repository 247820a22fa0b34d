// Stand-in for the Paper/Folia server API, written for this project.
package io.papermc.paper.threadedregions.scheduler;


/** A task of one of the Folia schedulers. */
public interface ScheduledTask {
    CancelledState cancel();
    ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState s = getExecutionState();
        return s == ExecutionState.CANCELLED || s == ExecutionState.CANCELLED_RUNNING;
    }

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }

    enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }
}
