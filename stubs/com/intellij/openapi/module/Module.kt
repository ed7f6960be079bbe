// Stand-in for the IDE platform's module.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Module(val project: Project, val name: String, val contentRoot: VirtualFile,
             val sourceRoots: List<VirtualFile>, val libraries: List<String>)
