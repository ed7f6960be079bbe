/*
 * Checks the Flyway info provider that the plug-in descriptor creates, using small projects
 * written into a JUnit temporary folder. Each test writes its files with open, which then calls
 * openProject. It compares the provider's answers with the FlywayProjectConfigs that config
 * builds. The run tests send output through the handler that startRun returns, then read which
 * data source ids FlywayHistoryStateService recorded.
 */
package com.intellij.spring.boot.flyway

import com.intellij.execution.ExecutionListener
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.history.FlywayHistoryStateService
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import example.*
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class SpringFlywayTest {
  /**
   * Under JUnit's default lifecycle each test gets a new instance, so each test loads its own
   * plug-in objects.
   */
  private val plugin = loadPlugin()
  private val provider = plugin.filterIsInstance<FlywayInfoProviderEP>().single()
  /**
   * Injected before each test runs, so only methods may use it.
   */
  @TempDir lateinit var dir: Path
  private val migration = "src/main/resources/db/migration"
  private val url = "spring.datasource.url=jdbc:"

  /** Opens [dir] with [files], `application…` ones in the resources root. */
  private fun open(vararg files: Pair<String, String>): Project {
    for ((path, text) in files) {
      // Other paths are relative to dir; missing parent folders are created first.
      dir.resolve(if (path.startsWith("application")) "src/main/resources/$path" else path).apply { parent.createDirectories() }.writeText(text)
    }
    return openProject(dir)
  }

  /**
   * Expected config with the defaults the tests assume for unset keys: classpath:db/migration, no
   * schema, prefix V, separator __.
   */
  private fun config(url: String, enabled: Boolean = true, table: String = "flyway_schema_history") =
    FlywayProjectConfigs(enabled, url, "classpath:db/migration", table, null, "V", "__")

  private fun Project.configs() = provider.getFlywayConfigsForModule(modules.single())
  private fun Project.directory(path: String) = PsiDirectory(this, VirtualFile(dir.resolve(path)))

  @Test
  fun `module configs, a profile's own URL first, defaults for missing keys`() {
    // Expects application.properties first, since it sorts before application-dev, and dev's
    // config to take only its table from its keys, with defaults for the rest.
    val project = open("application.properties" to "${url}a", "application-dev.properties" to "${url}dev\nspring.flyway.table=t")
    assertEquals(listOf(config("jdbc:a"), config("jdbc:dev", table = "t")), project.configs())
  }

  @Test
  fun `profile rules`() {
    // a: the flyway URL beats the datasource URL; b: the same config collapses into a's; c: no URL at all, no config
    val project = open("application-a.properties" to "${url}x\nspring.flyway.url=jdbc:f\nspring.flyway.enabled=false",
                       "application-b.properties" to "spring.flyway.url=jdbc:f\nspring.flyway.enabled=false",
                       "application-c.properties" to "spring.flyway.locations=db/c")
    assertEquals(listOf(config("jdbc:f", enabled = false)), project.configs())
  }

  @Test
  fun `debug session's data store, else design-time configs`() {
    val files = arrayOf("application.properties" to "${url}a", "datasources.properties" to "ds=jdbc:debug")
    // An active id that names a store: its URL jdbc:debug replaces the profile URL, and
    // debug.properties supplies the table t.
    assertEquals(listOf(config("jdbc:debug", table = "t")),
                 open(*files, "debug.properties" to "active-data-sources=ds\nspring.flyway.table=t").configs())
    // An active id that matches no store falls back to the design-time config.
    assertEquals(listOf(config("jdbc:a")), open(*files, "debug.properties" to "active-data-sources=other").configs())
  }

  @Test
  fun `directory configs by location`() {
    // Profile i gets location i. The migration folder is expected to match 0 and 1, the sql folder
    // 2 (relative) and 4 (absolute), and location 3 neither.
    val locations = listOf("classpath:/db/migration", "x:sql , db/migration", "filesystem:sql", "x:db/migration", "filesystem:$dir/sql")
    val project = open("$migration/V1.sql" to "", "sql/V2.sql" to "",
                       *locations.mapIndexed { i, it -> "application-$i.properties" to "${url}a\nspring.flyway.locations=$it" }.toTypedArray())
    assertEquals(locations.slice(0..1), provider.getFlywayConfigsForDirectory(project.directory(migration)).map { it.locations })
    assertEquals(locations.slice(listOf(2, 4)), provider.getFlywayConfigsForDirectory(project.directory("sql")).map { it.locations })
  }

  /**
   * jdbc:none matches no store, so only the dev profile maps to data source a.
   */
  private val twoUrls = arrayOf("application.properties" to "${url}none", "application-dev.properties" to "${url}a",
                                "datasources.properties" to "a=jdbc:a")

  @Test
  fun `data source of a migration directory and file, past configs with no data store`() {
    val project = open(*twoUrls, "$migration/V1.sql" to "")
    // The default profile's config has no store, so it is passed over.
    assertEquals("a", provider.getAssociatedDataSourceId(project.directory(migration)))
    assertEquals("a", provider.getAssociatedDataSourceId(PsiFile(project, VirtualFile(dir.resolve("$migration/V1.sql")))))
  }

  @Test
  fun `config of a data source, null for an unknown one`() {
    val project = open(*twoUrls)
    assertEquals(config("jdbc:a"), provider.getFlywayConfigsForDataSource(project, "a"))
    assertNull(provider.getFlywayConfigsForDataSource(project, "nope"))
  }

  /** Starts a run of [runProfile], prints [text] and gives the data sources refreshed. */
  private fun Project.run(text: String, runProfile: Any = SpringBootApplicationRunConfiguration(this, modules)): List<String> {
    // The text arrives as one chunk after startRun returns.
    startRun(plugin.filterIsInstance<ExecutionListener>().single(), this, runProfile).notifyTextAvailable(text, Key<String>("stdout"))
    // Ids of every refresh on this project so far, in the order they were recorded.
    return FlywayHistoryStateService.getInstance(this).refreshes.map { it.first }
  }

  /**
   * flyway-core contains flyway, which FlywayHelper takes as Flyway support.
   */
  private val pom = "pom.xml" to "<artifactId>flyway-core</artifactId>"
  private val migrate = "o.f.core.internal.command.DbMigrate : Migrating"

  @Test
  fun `a Spring Boot run migrating with Flyway refreshes the history`() {
    // Only a, because the default profile's jdbc:none has no store.
    assertEquals(listOf("a"), open(*twoUrls, pom).run(migrate))
  }

  @Test
  fun `no refresh without DbMigrate output, a Flyway library or a Spring Boot run`() {
    assertEquals(listOf(), open(*twoUrls).run(migrate))
    val project = open(*twoUrls, pom)
    // Refreshes accumulate per project, so the empty sum shows that neither the Started output nor
    // the non-Spring-Boot profile caused a refresh.
    assertEquals(listOf(), project.run("Started") + project.run(migrate, "another run"))
  }
}
