// Stand-in for the IDE platform's service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/**
 * Never creates a service; the platform instantiates registered services on first request.
 */
inline fun <reified T : Any> Project.serviceOrNull(): T? = services[T::class.java] as T?
