// Stand-in for the Flyway plug-in's project config.
package com.intellij.flyway.core

data class FlywayProjectConfigs(val enabled: Boolean, val url: String?, val locations: String, val table: String,
                                val schema: String?, val sqlMigrationPrefix: String, val sqlMigrationSeparator: String)
