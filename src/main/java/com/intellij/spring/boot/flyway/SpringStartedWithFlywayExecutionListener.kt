/*
 * Watches Spring Boot run configurations as they start and, when the project supports Flyway,
 * gathers the Flyway configs of the run's modules in a background read action. Once that finishes,
 * it attaches a listener to the process output. Each output chunk mentioning DbMigrate refreshes
 * the migration history of every config whose URL resolves to a data source. No listener is
 * attached when no configs are found.
 */
package com.intellij.spring.boot.flyway

import com.intellij.execution.ExecutionListener
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.history.FlywayHistoryStateService
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.Key
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.data.utils.SpringDataOrmUtil
import com.intellij.util.concurrency.AppExecutorUtil

internal class SpringStartedWithFlywayExecutionListener : ExecutionListener {
  override fun processStarted(
    executorId: String,
    env: ExecutionEnvironment,
    handler: ProcessHandler
  ) {
    // Only Spring Boot run configurations are handled; any other profile is ignored.
    val springRunProfile = env.runProfile as? SpringBootApplicationRunConfiguration ?: return
    val project = springRunProfile.project
    // The read action is tied to the project, so it expires if the project is disposed.
    val promise = ReadAction.nonBlocking<List<FlywayProjectConfigs>> {
      if (!FlywayHelper.isFlywaySupported(project)) {
        return@nonBlocking emptyList()
      }

      // Configs sharing a URL are collapsed so that each data source is refreshed once per
      // matching chunk.
      springRunProfile.modules.flatMap { SpringFlywayLocationsDetector.getAllFlywayProjectConfigs(it) }
        .distinctBy { it.url }
    }
      .expireWith(project)
      .submit(AppExecutorUtil.getAppExecutorService())
    promise.onSuccess { flywayConfigs ->
      if (flywayConfigs.isEmpty()) {
        return@onSuccess
      }

      // The listener is attached only after the async read finishes, so output printed before then
      // is not scanned.
      handler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          // Flyway's migration output mentions DbMigrate; refresh the history of the matching data sources
          if (event.text.contains(".DbMigrate")) {
            for (flywayConfig in flywayConfigs) {
              // Configs with no URL, or with no data source known for their URL, are skipped.
              val dataSource = SpringDataOrmUtil.getDataSourceByUrl(project, flywayConfig.url ?: continue) ?: continue
              FlywayHistoryStateService.getInstance(project).refresh(dataSource, flywayConfig)
            }
          }
        }
      })
    }
  }
}
