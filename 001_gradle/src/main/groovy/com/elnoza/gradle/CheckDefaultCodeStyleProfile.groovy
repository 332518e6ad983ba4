/*
 * Copies two config files bundled on the plugin classpath into the project directory, each under
 * the same relative path as its resource. The task action handles the code style file, then the
 * import order file, writing each only when it is missing or the overwrite property is true.
 */
package com.elnoza.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * This task adds the code style file and the import order file to their default location if these files are not yet there.
 * It will not overwrite existing files unless instructed by the overwriteLocalProfile property.
 */
abstract class CheckDefaultCodeStyleProfile extends DefaultTask {

    /**
     * Each path serves both as the classpath resource name and as the destination relative to the
     * project directory.
     */
    static FILE_CODE_STYLE_PATH = ".owc/owc-code-style.xml"
    static FILE_IMPORTORDER_PATH = ".owc/owc.importorder"

    @TaskAction
    void addDefaultProfileIfRequired() {
        logger.info("Checking existence of config files")
        String projectPath = project.getProjectDir().absolutePath
        addConfigFileIfRequired(projectPath, FILE_CODE_STYLE_PATH)
        addConfigFileIfRequired(projectPath, FILE_IMPORTORDER_PATH)
    }

    private void addConfigFileIfRequired(String projectPath, String path) {
        File configFile = new File(projectPath, path)
        // get() requires the property to have a value; when it is true, an existing file is
        // replaced.
        if (getOverwriteLocalProfile().get() || !configFile.exists()) {
            logger.info("Config file: " + path + " will be created")
            // Creates the .owc directory first, since Files.copy does not create missing parent
            // directories.
            configFile.getParentFile().mkdirs()
            // copy the bundled resource of the same path into the project
            getClass().getClassLoader().getResourceAsStream(path).withCloseable {
                Files.copy(it, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } else {
            logger.info("Config file: " + path + " already exists")
        }
    }

    @Input
    abstract Property<Boolean> getOverwriteLocalProfile()
}
