// Stand-in for the IDE platform's execution environment.
package com.intellij.execution.runners

/**
 * Holds only the run profile; the platform's also carries the project, executor and runner.
 */
class ExecutionEnvironment(val runProfile: Any)
