package com.elnoza.gradle

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.tasks.Nested

/**
 * The main configuration extension offered by the development plugin. Allows to enable/disable
 * signing, describes the vendor and allows to enable/disable checking of the
 * coverage report. Some of the properties are offered in separated {@link TaskProperty} instances
 */
interface DevelopmentExtension {


    /**
     * Sign the artifact produced for publishing.
     * @return signing property
     */
    @Nested
    TaskProperty getSigning()

    /**
     * Run a custom coverage report task.
     * @return coverage report property
     */
    @Nested
    TaskProperty getCoverageReport()

    /**
     * A vendor (i.e. the publisher) can be configured for the extension.
     * @return vendor property
     */
    @Nested
    VendorProperty getVendor()

    /**
     * Obtain a container with all configured repository properties. Any repository could be excluded
     * by setting the "enabled" property to false.
     * @return active repositories to be published to
     */
    NamedDomainObjectContainer<RepositoryProperty> getRepositories()
}
