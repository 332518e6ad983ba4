package com.elnoza.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Responsible for configuring the gradle-spotless plugin. To configure the plugin, see {@link FormattingExtension}.
 */
class FormattingPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        // apply spotless
        project.plugins.apply("com.diffplug.spotless")
        // create the extension
        FormattingExtension extension = project.extensions.create(FormattingExtension.extensionName, FormattingExtension)
        // create task that adds the default code style profile if required
        def codeStyleProfileTask = project.getTasks().create("checkDefaultCodeStyleProfile", CheckDefaultCodeStyleProfile) {
            overwriteLocalProfile.set(extension.getOverwriteLocalProfile())
        }
        // Calls the task's method directly once the build script has been evaluated, rather than
        // as a task action, so profile checking happens at configuration time.
        project.afterEvaluate {
            codeStyleProfileTask.addDefaultProfileIfRequired()
        }

        configure(project, extension)
    }

    private void configure(Project project, FormattingExtension extension) {
        project.configure(project) {
            spotless {
                format "misc", {
                    // The formatted files are the conventional selectors followed by any
                    // additional selectors from the extension.
                    target extension.getConventionalMiscFormattingSelectors().get() + extension.getAdditionalMiscFormattingSelectors().get()
                    trimTrailingWhitespace()
                    indentWithSpaces()
                    endWithNewline()
                }
                java {
                    // Both config paths refer to the profile files handled by
                    // checkDefaultCodeStyleProfile.
                    importOrderFile(CheckDefaultCodeStyleProfile.FILE_IMPORTORDER_PATH)
                    removeUnusedImports()
                    eclipse().configFile(CheckDefaultCodeStyleProfile.FILE_CODE_STYLE_PATH)
                }

            }

            build.dependsOn(spotlessApply)
            assemble.dependsOn(spotlessApply)
            // make sure that the code style profile check runs before any of the spotless tasks
            afterEvaluate {
                tasks.matching { it.name.contains('spotless') }.all {
                    task -> task.dependsOn checkDefaultCodeStyleProfile
                }
            }
        }
    }
}
