// Stand-in for the JPA model plug-in's module lookup.
package com.intellij.jpa.jpb.model.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiFileSystemItem

fun PsiFileSystemItem.module(): Module? =
  ProjectUtil.getModules(project).firstOrNull { virtualFile.path.startsWith(it.contentRoot.path) }
