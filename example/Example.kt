// The host's part: loads the plug-in through its descriptor, opens a folder as a project and runs every job.
package example

import com.intellij.execution.ExecutionListener
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.flyway.core.history.FlywayHistoryStateService
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.model.CustomDataStore
import com.intellij.jpa.jpb.model.model.DbProperties
import com.intellij.jpa.jpb.model.service.SpringBootDataSourceDebugInfoProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.spring.boot.application.config.SpringBootPropertyDebugInfoProvider
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.util.concurrency.AppExecutorUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.*

/** Creates the classes that META-INF/plugin.xml registers. */
fun loadPlugin(): List<Any> {
  val loader = Thread.currentThread().contextClassLoader
  // Throws when no META-INF/plugin.xml is on the context class loader's classpath.
  val descriptor = loader.getResource("META-INF/plugin.xml")!!.readText()
  // Each implementation="…" or class="…" value, up to the next quote, is built with its
  // no-argument constructor, in descriptor order; a listed class that lacks such a constructor
  // throws.
  return Regex("(?:implementation|class)=\"(.+?)\"").findAll(descriptor)
    .map { loader.loadClass(it.groupValues[1]).getDeclaredConstructor().newInstance() }.toList()
}

/**
 * Builds a one-module project. Every input file is optional, and debug.properties alone decides
 * whether the debug-session services exist.
 */
fun openProject(folder: Path): Project {
  // Normalized so that paths resolved from basePath compare consistently under Path.startsWith and
  // relativize.
  val dir = folder.toAbsolutePath().normalize()
  val project = Project(dir)
  // Keeps only the roots that exist, in this order, which also sets the order in which property
  // files are searched.
  val roots = listOf("resources", "java", "kotlin").map { dir.resolve("src/main/$it") }.filter { it.isDirectory() }.map(::VirtualFile)
  // Every artifactId counts, the project's own included; with no pom.xml there are no libraries.
  val libraries = Regex("<artifactId>(.+?)</artifactId>").findAll(read(dir, "pom.xml") ?: "").map { it.groupValues[1] }.toList()
  project.modules += Module(project, dir.name, VirtualFile(dir), roots, libraries)
  // Each key is a store id and its value is the URL: a=jdbc:a makes store a.
  val stores = Properties().apply { load((read(dir, "datasources.properties") ?: "").reader()) }
  // Sorted because Properties has no order and URL lookup takes the first store that matches.
  for (id in stores.stringPropertyNames().sorted()) {
    DataSourceLoader.getInstance(project).customDataStores += CustomDataStore(id, DbProperties(stores.getProperty(id)))
  }
  // Without debug.properties, neither debug provider is registered.
  val debug = Properties().apply { load((read(dir, "debug.properties") ?: return project).reader()) }
  // " a, ,b" gives [a, b]; an absent key gives [].
  val active = debug.getProperty("active-data-sources", "").split(',').map(String::trim).filter(String::isNotEmpty)
  project.services[SpringBootDataSourceDebugInfoProvider::class.java] = SpringBootDataSourceDebugInfoProvider(active)
  // Any key of debug.properties answers property lookups; an absent key gives null.
  project.services[SpringBootPropertyDebugInfoProvider::class.java] = SpringBootPropertyDebugInfoProvider(debug::getProperty)
  return project
}

private fun read(dir: Path, name: String) = dir.resolve(name).takeIf { it.exists() }?.readText()

/**
 * Announces a run to the plug-in's listener and returns the handler through which the caller feeds
 * the run's output.
 */
fun startRun(listener: ExecutionListener, project: Project,
             runProfile: Any = SpringBootApplicationRunConfiguration(project, project.modules)): ProcessHandler {
  // Text sent before any listener attaches is lost.
  val handler = ProcessHandler()
  listener.processStarted("Run", ExecutionEnvironment(runProfile), handler)
  // The pooled executor has one thread: once a task submitted after detection is done, so is detection.
  AppExecutorUtil.getAppExecutorService().submit(Runnable {}).get()
  return handler
}

fun main(args: Array<String>) {
  val project = openProject(Path.of(args[0]))
  val dir = project.basePath
  val plugin = loadPlugin()
  val provider = plugin.filterIsInstance<FlywayInfoProviderEP>().single()
  for (module in project.modules) println("module ${module.name}: ${provider.getFlywayConfigsForModule(module)}")
  // Sorting puts dir first and each folder before its subfolders; use closes the walk.
  for (folder in Files.walk(dir).use { it.sorted().toList() }) {
    // Skips files and anything below a component that starts with a dot or is named target.
    if (!folder.isDirectory() || dir.relativize(folder).any { it.name.startsWith(".") || it.name == "target" }) continue
    val directory = PsiDirectory(project, VirtualFile(folder))
    // A folder with no configs prints nothing, not even its files.
    val configs = provider.getFlywayConfigsForDirectory(directory).ifEmpty { continue }
    println("directory ${dir.relativize(folder)}: $configs -> ${provider.getAssociatedDataSourceId(directory)}")
    for (file in folder.listDirectoryEntries().filter { it.isRegularFile() }.sorted()) {
      println("file ${dir.relativize(file)} -> ${provider.getAssociatedDataSourceId(PsiFile(project, VirtualFile(file)))}")
    }
  }
  for (store in DataSourceLoader.getInstance(project).customDataStores) {
    println("data source ${store.id}: ${provider.getFlywayConfigsForDataSource(project, store.id)}")
  }
  if (args.size < 2) return
  val handler = startRun(plugin.filterIsInstance<ExecutionListener>().single(), project)
  val process = ProcessBuilder(args.drop(1)).redirectErrorStream(true).start()
  // forEachLine strips line breaks, so each line gets its break back and is sent on its own.
  process.inputStream.bufferedReader().forEachLine { handler.notifyTextAvailable("$it\n", Key<String>("stdout")) }
  process.waitFor()
  for ((id, config) in FlywayHistoryStateService.getInstance(project).refreshes) println("refreshed $id: $config")
}
