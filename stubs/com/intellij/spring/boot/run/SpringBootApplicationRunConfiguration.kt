// Stand-in for the Spring plug-in's Spring Boot run configuration.
package com.intellij.spring.boot.run

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class SpringBootApplicationRunConfiguration(val project: Project, val modules: List<Module>)
