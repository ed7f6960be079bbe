/*
 * Builds Flyway settings for a module from Spring Boot properties, taking them either from a
 * running debug session or from configuration files, with one entry per profile. The result is
 * cached per module and rebuilt when the Spring outer-models modification tracker changes.
 * Directory lookups use the same cached list and keep only entries whose comma-separated locations
 * point at that directory, as a classpath package or a filesystem path. Values that are not set
 * fall back to fixed defaults, such as "classpath:db/migration" for locations and "V" for the
 * migration prefix.
 */
package com.intellij.spring.boot.flyway

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.model.CustomDataStore
import com.intellij.jpa.jpb.model.service.SpringBootDataSourceDebugInfoProvider
import com.intellij.jpa.jpb.model.util.module
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.spring.SpringModificationTrackersManager
import com.intellij.spring.boot.application.config.SpringBootPropertyDebugInfoProvider
import com.intellij.spring.boot.model.ConfigurationValueResult
import com.intellij.spring.boot.model.SpringBootConfigValueSearcher

object SpringFlywayLocationsDetector {
  private const val LOCATIONS_KEY: String = "spring.flyway.locations"
  private const val ENABLED_KEY: String = "spring.flyway.enabled"
  private const val FLYWAY_URL_KEY: String = "spring.flyway.url"
  private const val DATASOURCE_URL_KEY: String = "spring.datasource.url"
  private const val SCHEMA_KEY: String = "spring.flyway.default-schema"
  private const val TABLE_KEY: String = "spring.flyway.table"
  private const val FILE_PREFIX_KEY: String = "spring.flyway.sql-migration-prefix"
  private const val FILE_SEPARATOR_KEY: String = "spring.flyway.sql-migration-separator"

  fun getFlywayConfigsForDirectory(psiDirectory: PsiDirectory): List<FlywayProjectConfigs> {
    // A directory that belongs to no module has no configurations.
    val module = psiDirectory.module() ?: return emptyList()
    return getAllFlywayProjectConfigs(module).filter { isDirectoryInLocations(psiDirectory, it.locations) }
  }

  fun getFlywayConfigsForModule(module: Module): List<FlywayProjectConfigs> {
    return getAllFlywayProjectConfigs(module)
  }

  fun getAllFlywayProjectConfigs(module: Module): List<FlywayProjectConfigs> {
    // Values from a running debug session take precedence over configuration files
    return CachedValuesManager.getManager(module.project).getCachedValue(module) {
      CachedValueProvider.Result(
        getDebugFlywayInfo(module)
          ?.let(::listOf)
        ?: getDesignTimeDatasources(module),
        SpringModificationTrackersManager.getInstance(module.project).outerModelsModificationTracker
      )
    }
  }

  private fun getDesignTimeDatasources(module: Module): List<FlywayProjectConfigs> {
    // Each map is keyed by profile text, and the null key holds values that apply to no particular
    // profile.
    val locations = getAllProperties(module, LOCATIONS_KEY)
    val enabledProperties = getAllProperties(module, ENABLED_KEY)
    val flywayUrlProperties = getAllProperties(module, FLYWAY_URL_KEY)
    val dataSourceUrlProperties = getAllProperties(module, DATASOURCE_URL_KEY)
    val schemaProperties = getAllProperties(module, SCHEMA_KEY)
    val tableProperties = getAllProperties(module, TABLE_KEY)
    val sqlMigrationPrefixProperties = getAllProperties(module, FILE_PREFIX_KEY)
    val sqlMigrationSeparatorProperties = getAllProperties(module, FILE_SEPARATOR_KEY)

    // Only locations, enabled and URL keys create a profile entry, so a profile that sets only the
    // table or schema produces no configuration of its own.
    val profiles = listOf(
      locations.keys,
      enabledProperties.keys,
      flywayUrlProperties.keys,
      dataSourceUrlProperties.keys
    ).flatten().distinct()
    val datasources = mutableListOf<FlywayProjectConfigs>()
    for (profile in profiles) {
      // The order is the profile's flyway URL, then the profile's datasource URL, then the
      // profile-less flyway URL, then the profile-less datasource URL; for example, a profile
      // "dev" with only spring.datasource.url uses that even if a profile-less spring.flyway.url
      // exists. A profile with no resolvable URL is skipped.
      val url = (flywayUrlProperties[profile] ?: dataSourceUrlProperties[profile]
      ?: flywayUrlProperties[null] ?: dataSourceUrlProperties[null])?.resolveValue(profile)
                ?: continue

      datasources.add(
        FlywayProjectConfigs(
          (enabledProperties[profile] ?: enabledProperties[null])
            ?.resolveValue(profile)
            .let { it != "false" },
          url,
          (locations[profile] ?: locations[null])
            ?.resolveValue(profile)
            ?: "classpath:db/migration",
          (tableProperties[profile] ?: tableProperties[null])
            ?.resolveValue(profile)
            ?: "flyway_schema_history",
          (schemaProperties[profile] ?: schemaProperties[null])
            ?.resolveValue(profile),
          (sqlMigrationPrefixProperties[profile] ?: sqlMigrationPrefixProperties[null])
            ?.resolveValue(profile)
            ?: "V",
          (sqlMigrationSeparatorProperties[profile] ?: sqlMigrationSeparatorProperties[null])
            ?.resolveValue(profile)
            ?: "__"
        )
      )
    }
    // Profiles that produce equal settings are merged into one entry.
    return datasources.distinct()
  }

  /**
   * Returns null, which means the file-based settings are used, if either debug service is
   * missing, no data source is active, no custom data store matches the first active id, or that
   * store has no URL.
   */
  private fun getDebugFlywayInfo(module: Module): FlywayProjectConfigs? {
    val project = module.project
    val propertyInfoProvider = project.serviceOrNull<SpringBootPropertyDebugInfoProvider>() ?: return null
    val datasourceInfoProvider = project.serviceOrNull<SpringBootDataSourceDebugInfoProvider>() ?: return null
    val activeDataSource = datasourceInfoProvider.getActiveDataSources(module).firstOrNull() ?: return null
    val customDataSources = DataSourceLoader.getInstance(project)
      .customDataStores
      .filterIsInstance<CustomDataStore>()
    val customDataStoreConfig = customDataSources.firstOrNull { store -> store.id == activeDataSource } ?: return null
    val flywayUrl = customDataStoreConfig.dbProperties?.url ?: return null

    return FlywayProjectConfigs(
      propertyInfoProvider.getPropertyValue(module, ENABLED_KEY) != "false",
      flywayUrl,
      propertyInfoProvider.getPropertyValue(module, LOCATIONS_KEY)
      ?: "classpath:db/migration",
      propertyInfoProvider.getPropertyValue(module, TABLE_KEY)
      ?: "flyway_schema_history",
      propertyInfoProvider.getPropertyValue(module, SCHEMA_KEY),
      propertyInfoProvider.getPropertyValue(module, FILE_PREFIX_KEY) ?: "V",
      propertyInfoProvider.getPropertyValue(module, FILE_SEPARATOR_KEY) ?: "__"
    )
  }

  /**
   * A later result with the same profile text replaces an earlier one, while LinkedHashMap keeps
   * the position where that profile was first inserted.
   */
  private fun getAllProperties(module: Module, key: String): Map<String?, ConfigurationValueResult> {
    val properties = LinkedHashMap<String?, ConfigurationValueResult>()
    SpringBootConfigValueSearcher.productionForAllProfiles(module, key, false).process { configurationValueResult ->
      properties[configurationValueResult.profileText] = configurationValueResult
      // Returning true lets the search go on through all results.
      return@process true
    }
    return properties
  }

  private fun isDirectoryInLocations(psiDirectory: PsiDirectory, locations: String): Boolean {
    val project = psiDirectory.project

    // A location without a "type:" prefix is treated as a classpath location
    return locations.split(',').map(String::trim).any { location ->
      val (locationType, location) =
        if (location.contains(':')) location.substringBefore(':') to location.substringAfter(':') else "classpath" to location

      // Location types other than classpath and filesystem never match.
      when (locationType) {
        "classpath" -> {
          // "/db/migration" becomes the package "db.migration", and the directory must be one of
          // that package's directories within its own resolve scope.
          val psiPackage = JavaPsiFacade.getInstance(project)
            .findPackage(location.removePrefix("/").replace('/', '.')) ?: return@any false
          return@any psiDirectory in psiPackage.getDirectories(psiDirectory.resolveScope)
        }
        "filesystem" -> {
          // The location is first tried as an absolute path, then as a path relative to the
          // guessed project directory.
          val dirVirtualFile = VirtualFileManager.getInstance().findFileByUrl(VfsUtilCore.pathToUrl(location)) ?:
          ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(location) ?: return@any false
          return@any PsiManager.getInstance(project).findDirectory(dirVirtualFile) == psiDirectory
        }
        else -> false
      }
    }
  }
}
