// Stand-in for the IDE platform's execution listener.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

/**
 * Only processStarted, and abstract; the platform's listener has several callbacks with empty
 * defaults.
 */
interface ExecutionListener {
  fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler)
}
