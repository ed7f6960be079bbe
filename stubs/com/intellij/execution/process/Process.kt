// Stand-in for the IDE platform's process handler and its listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val text: String)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>)
}

/**
 * Concrete here, while the platform's ProcessHandler is abstract.
 */
class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  fun addProcessListener(listener: ProcessListener) = listeners.add(listener)

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }
}
