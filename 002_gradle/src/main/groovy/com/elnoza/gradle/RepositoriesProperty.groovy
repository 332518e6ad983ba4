/*
 * Groups snapshot, release, backup and any extra repository settings into one Gradle-managed
 * configuration.
 */
package com.elnoza.gradle

import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Nested

interface RepositoriesProperty {
    @Nested
    RepositoryProperty getSnapshots()

    @Nested
    RepositoryProperty getReleases()

    @Nested
    RepositoryProperty getBackup()

    /**
     * Extra repositories beyond the three fixed ones, held as a list of any length.
     */
    ListProperty<RepositoryProperty> getAdditional()
}
