/*
 * Adds a "development" extension and applies the versioning, formatting, publishing and JaCoCo
 * plugins. Most of the setup is deferred to afterEvaluate, so values the build script sets on the
 * extension are read rather than the defaults. Conventions registered at apply time supply
 * defaults for signing and the coverage report. They also define three named repositories whose
 * values come from "developmentRepository..." project properties. After evaluation the plugin adds
 * the enabled Maven repositories, fills the jar manifest, chains the coverage task behind
 * jacocoTestReport and signs publications for release-shaped versions.
 */
package com.elnoza.gradle

import com.elnoza.gradle.tasks.CoverageReportTask
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.plugins.PublishingPlugin
import org.gradle.plugins.signing.SigningExtension
import org.gradle.testing.jacoco.plugins.JacocoPlugin
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A plugin to unify various configurations for a gradle-project. This plugin takes care of signing the build,
 * coverage-report configuration and publishing artifacts to maven-repositories.
 *
 */
class DevelopmentPlugin implements Plugin<Project> {
    private static final Logger log = LoggerFactory.getLogger(DevelopmentPlugin.class)

    // project properties for signing
    private static final String PROPERTY_SIGNING_KEY_ID = "signingKeyId"
    /**
     * This property holds a file path; configureSigning reads the key text from that file rather
     * than taking the key itself.
     */
    private static final String PROPERTY_SIGNING_KEY_PATH = "signingKeyPath"
    private static final String PROPERTY_SIGNING_KEY_PASSWORD = "signingKeyPassword"

    /**
     * Set in apply; addMavenRepository and getPropertyOrEnv read this field, so they only work
     * after apply has run.
     */
    Project project
    DevelopmentExtension extension

    @Override
    void apply(Project project) {
        this.project = project

        // add extension
        extension = project.extensions.create("development", DevelopmentExtension.class)
        // Conventions are set before the build script runs, so any value the script assigns later
        // overrides them.
        configureExtension(extension, project)

        // apply dependent plugins
        project.plugins.apply(VersioningPlugin.class)
        project.plugins.apply(FormattingPlugin.class)
        project.plugins.apply(PublishingPlugin.class)
        project.plugins.apply(JacocoPlugin.class)

        // The java plugin is checked only at this moment, so it must already be applied for the
        // manifest to be configured.
        if(project.plugins.hasPlugin("java")) {
            project.afterEvaluate {
                configureJarManifest(project)
            }
        }

        defineMavenRepositories(project)
        configureJacoco(project)

        project.afterEvaluate { Project evaluatedProject ->
            // only release versions get signed
            def isRelease = project.version.toString().matches("v?\\d+\\.\\d+\\.\\d+")
            if (isRelease) {
                configureSigning(evaluatedProject)
            }
        }

    }

    private void configureJarManifest(Project project) {
        // With a vendor set, the vendor is written to Created-By and both vendor attributes;
        // otherwise only the version and timestamp attributes are written. The timestamp is taken
        // at configuration time, not when the jar is built.
        if(extension.vendor.name.isPresent()) {
            def vendor = extension.vendor.name.get()
            project.configure(project) {
                jar {
                    manifest {
                        attributes(
                                "Manifest-Version": "1.0",
                                "Build-Timestamp": new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()),
                                "Created-By": vendor,
                                "Specification-Version": project.version,
                                "Specification-Vendor": vendor,
                                "Implementation-Version": project.version,
                                "Implementation-Vendor": vendor)
                    }
                }
            }
        } else {
            project.configure(project) {
                jar {
                    manifest {
                        attributes(
                                "Manifest-Version": "1.0",
                                "Build-Timestamp": new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()),
                                "Specification-Version": project.version,
                                "Implementation-Version": project.version)
                    }
                }
            }
        }

    }

    private static void configureSigning(Project project) {
        // get() is safe here because configureExtension gives enabled a convention of false.
        Boolean isSignRequested = project.extensions.getByType(DevelopmentExtension).signing.enabled.get()
        project.logger.debug("isSignRequested: $isSignRequested")
        if (!isSignRequested) // signing explicitly disabled
            return
        // Requested signing without the signing plugin fails the build instead of silently
        // producing unsigned artifacts.
        if (!project.plugins.hasPlugin("signing"))
            throw new GradleException("Cannot apply signing without gradle 'signing' plugin. Either apply the signing plugin, or disable signing in the development extension")
        project.extensions.configure(SigningExtension) { signing ->
            signing.required = true

            project.logger.info("Signing request detected. Trying to assign project's signing properties.")

            // try to find the signing options among the project's properties
            String signingKeyId = nullIfBlank(project.findProperty(PROPERTY_SIGNING_KEY_ID))
            String signingKeyPath = nullIfBlank(project.findProperty(PROPERTY_SIGNING_KEY_PATH))
            String signingKeyPassword = nullIfBlank(project.findProperty(PROPERTY_SIGNING_KEY_PASSWORD))

            // A missing key path passes null as the key; a present path must name a readable file,
            // or Files.readString throws and configuration fails.
            signing.useInMemoryPgpKeys(signingKeyId, signingKeyPath == null ? null : Files.readString(Path.of(signingKeyPath)), signingKeyPassword)

            // sign all publications
            return project.extensions.getByType(PublishingExtension).publications.every { publication -> signing.sign(publication) }
        }

    }

    private static String nullIfBlank(def value) {
        // Blank values such as "" or "  " become null; any other value is returned unchanged
        // rather than as its string form.
        return value == null ? null : (value.toString().isBlank() ? null : value)
    }

    String getPropertyOrEnv(String key) {
        // A project property of the same name takes precedence over the environment variable.
        return project.hasProperty(key) ? project[key] : System.getenv(key)
    }

    /**
     * Configures the jacoco extension for the project. This enables JaCoCo for all test-Tasks and adds a single
     * CoverageReportTask that collects all reports into a common directory for processing in CI.
     */
    void configureJacoco(Project project) {
        // The task is created at apply time so it exists when jacocoTestReport is finalized by it;
        // its enabled flag is only read after evaluation.
        def coverageReport = project.task(type: CoverageReportTask.class, "coverageReport")

        project.afterEvaluate {
            project.tasks.configure {
                // Defaults to true through the convention from configureExtension.
                coverageReport.enabled = extension.coverageReport.enabled.get()

                jacocoTestReport {
                    // enable only XML reports
                    reports {
                        xml.required = true
                        csv.required = false
                        html.required = false
                    }

                    // collect the reports with the coverage report task
                    finalizedBy coverageReport

                }
                // make sure the report is created even if tests fail, so that we don't need to do this in each test-task
                test {
                    // The closure yields the task name lazily, so jacocoTestReport runs after test
                    // even when tests fail.
                    finalizedBy { 'jacocoTestReport' }
                }

            }
        }
    }

    /**
     * Adds the enabled repositories configured in the extension to the project's repositories after evaluation.
     *
     * @param project
     */
    void defineMavenRepositories(Project project) {
        def repositoriesConfig = extension.repositories
        project.afterEvaluate {
            // Iterating after evaluation includes repositories the build script registered or
            // changed, not just the three defaults.
            repositoriesConfig.forEach { repoConfig -> addMavenRepository(repoConfig) }
        }
    }

    private void addMavenRepository(RepositoryProperty repositoryConfig) {
        if (repositoryConfig.enabled.get()) {
            // A repository with the same name that is already declared is left untouched, so a
            // manual declaration wins over the configured one.
            if (project.repositories.findByName(repositoryConfig.name) == null) {
                project.repositories.maven(configureMavenRepository(repositoryConfig))
                log.debug("a MavenRepository with name '{}' is added", repositoryConfig.name)
            } else {
                log.debug("a MavenRepository with name '{}' already exists", repositoryConfig.name)
            }
        }else{
            log.debug("a MavenRepository with name '{}' is disabled", repositoryConfig.name)
        }
    }

    /**
     * Configures and returns the closure for a maven-repository
     */
    private static Closure<MavenArtifactRepository> configureMavenRepository(RepositoryProperty repositoryConfig) {
        // The closure runs when project.repositories.maven creates the repository, so the URL and
        // credentials are resolved at that time.
        return { MavenArtifactRepository repository ->
            repository.name = repositoryConfig.name
            repository.url = repositoryConfig.url.get()
            if (repositoryConfig.credentials != null) {
                // For the three default repositories, credentials is the Action that reads
                // mavenUser and mavenPass.
                repository.credentials(repositoryConfig.credentialsType, repositoryConfig.credentials)
            }

            if (repositoryConfig.onlyDefaultBranch.isPresent() && repositoryConfig.onlyDefaultBranch.get()) {
                // The regex needs exactly three dash-terminated segments before SNAPSHOT:
                // "1.2.3-main-42-SNAPSHOT" matches, while "1.2.3-SNAPSHOT" does not.
                repository.content {
                    // only accept snapshot versions with three dash-separated segments before SNAPSHOT
                    includeVersionByRegex(".*", ".*", "^([\\w\\d\\.]*-){3}SNAPSHOT\$")
                }
            }

            return repository
        }
    }

    /**
     * Add initial conventions for the extension, to set default values for properties, without overwriting manually
     * configured values
     *
     * @param extension
     * @param project
     */
    private static void configureExtension(DevelopmentExtension extension, Project project) {
        // Signing is off unless requested; the coverage report is on unless disabled.
        extension.signing.enabled.convention(false)
        extension.coverageReport.enabled.convention(true)
        addCompatibilityConventions(extension, project)
    }

    /**
     * Add conventions for fields for old convention/ property names.
     *
     * @param extension
     * @param project
     */
    private static void addCompatibilityConventions(DevelopmentExtension extension, Project project) {
        // project.property throws when the property is missing, but only once the Action runs,
        // which happens when the repository is created.
        Action configureDefaultCredentials = {
            it.username = project.property("mavenUser")
            it.password = project.property("mavenPass")
        }
        extension.repositories.register("snapshots") {
            // Inside the closure, name is the registered name, so this reads
            // developmentRepositorySnapshotsEnabled. A missing property parses to false, leaving
            // the repository disabled.
            enabled.convention(Boolean.parseBoolean(findDevelopmentRepositoryProperty(project, name, "enabled")))
            // Without this property the url has no value, while addMavenRepository calls url.get()
            // for every enabled repository.
            url.convention(findDevelopmentRepositoryProperty(project, name, "url"))
            onlyDefaultBranch.convention(Boolean.parseBoolean(findDevelopmentRepositoryProperty(project, name, "onlyDefaultBranch")))
            credentials = configureDefaultCredentials
        }
        // Same lookups as snapshots, keyed by "Releases", e.g. developmentRepositoryReleasesUrl.
        extension.repositories.register("releases") {
            enabled.convention(Boolean.parseBoolean(findDevelopmentRepositoryProperty(project, name, "enabled")))
            url.convention(findDevelopmentRepositoryProperty(project, name, "url"))
            onlyDefaultBranch.convention(Boolean.parseBoolean(findDevelopmentRepositoryProperty(project, name, "onlyDefaultBranch")))
            credentials = configureDefaultCredentials
        }
        // Same lookups keyed by "Backup"; with no properties set it stays disabled.
        extension.repositories.register("backup") {
            enabled.convention(Boolean.parseBoolean(findDevelopmentRepositoryProperty(project, name, "enabled")))
            url.convention(findDevelopmentRepositoryProperty(project, name, "url"))
            onlyDefaultBranch.convention(Boolean.parseBoolean(findDevelopmentRepositoryProperty(project, name, "onlyDefaultBranch")))
            credentials = configureDefaultCredentials
        }
    }

    /**
     * Looks up the project property "developmentRepository" followed by the capitalized repository name and
     * property key.
     *
     * @param project
     * @param repositoryName the repository name, e.g. "snapshots", "releases" or "backup"
     * @param propertyKey    the property key, e.g. "enabled", "url", "onlyDefaultBranch"
     * @return the property value or null
     */
    private static findDevelopmentRepositoryProperty(Project project, String repositoryName, String propertyKey) {
        // For example, "releases" with "onlyDefaultBranch" looks up
        // developmentRepositoryReleasesOnlyDefaultBranch; findProperty returns null when it is
        // absent.
        return project.findProperty("developmentRepository" + repositoryName.capitalize() + propertyKey.capitalize())
    }
}
