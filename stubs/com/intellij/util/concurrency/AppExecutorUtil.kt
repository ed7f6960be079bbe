// Stand-in for the IDE platform's pooled executor: one daemon thread.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  /**
   * One thread runs tasks in submission order; the platform's pool runs them on many threads.
   */
  private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

  fun getAppExecutorService(): ExecutorService = executor
}
