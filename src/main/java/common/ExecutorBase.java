/*
 * Common base of the task executors (HandlerExecutor, SingletonHolder).
 */
package common;

public abstract class ExecutorBase {}
