// Stand-in for the IDE platform's non-blocking read actions.
package com.intellij.openapi.application

import com.intellij.openapi.project.Disposable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

object ReadAction {
  fun <T> nonBlocking(task: () -> T) = NonBlockingReadAction(task, null)
}

class NonBlockingReadAction<T>(private val task: () -> T, private val parent: Disposable?) {
  fun expireWith(parent: Disposable) = NonBlockingReadAction(task, parent)

  /**
   * Disposal or a throw leaves the promise pending; the platform's cancels or rejects it.
   */
  fun submit(executor: Executor) =
    Promise<T>().also { executor.execute { if (parent?.isDisposed != true) it.complete(task()) } }
}

class Promise<T> : CompletableFuture<T>() {
  fun onSuccess(handler: (T) -> Unit) = apply { thenAccept(handler) }
}
