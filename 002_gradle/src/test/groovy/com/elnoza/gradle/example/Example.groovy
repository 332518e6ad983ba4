/*
 * The README's example: does Gradle's part for a project folder, as `gradle -p DIR -Pkey=value TASK ...`
 * would. It builds the project with Gradle's ProjectBuilder, sets the -P properties, applies the folder's
 * build.gradle, evaluates the project, runs the named tasks (dependencies first, each task once, disabled
 * or onlyIf-false tasks skipped, finalizers after) and prints what the plugins set up.
 */
package com.elnoza.gradle.example

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileType
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.project.ProjectStateInternal
import org.gradle.api.internal.tasks.InputChangesAwareTaskAction
import org.gradle.internal.execution.history.changes.InputChangesInternal
import org.gradle.plugins.signing.Sign
import org.gradle.plugins.signing.SigningExtension
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.work.ChangeType
import org.gradle.work.FileChange

class Example {

    static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Example PROJECT_DIR [-Pkey=value ...] [TASK ...]")
            System.exit(2)
        }
        File projectDir = new File(args[0]).canonicalFile
        List<String> taskNames = args.drop(1).findAll { !it.startsWith('-P') }
        try {
            Project project = ProjectBuilder.builder().withProjectDir(projectDir)
                    .withGradleUserHomeDir(new File(System.getProperty('user.home'), '.gradle')).build()
            args.drop(1).findAll { it.startsWith('-P') }.each {
                def (key, value) = it.substring(2).split('=', 2) + ['']
                project.extensions.extraProperties.set(key, value)
            }
            if (project.file('build.gradle').exists()) {
                project.apply(from: 'build.gradle')
            }
            evaluate((ProjectInternal) project)
            Set<Task> done = []
            taskNames.each { run(project.tasks.getByName(it), done) }
            printSetup(project)
            println "BUILD SUCCESSFUL"
            System.exit(0)
        } catch (Throwable e) {
            System.err.println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:")
            for (Throwable cause = e; cause != null; cause = cause.cause) {
                System.err.println((cause == e ? '' : '> ') + (cause.message ?: cause.class.name))
            }
            System.err.println("\nBUILD FAILED")
            System.exit(1)
        }
    }

    /**
     * Project.evaluate() without its beforeEvaluate step: that step generates the version catalog accessors from the
     * modules of a Gradle installation, which the gradle-api jar alone doesn't have. The afterEvaluate actions run as
     * Gradle runs them.
     */
    static void evaluate(ProjectInternal project) {
        ProjectStateInternal state = project.state
        state.toBeforeEvaluate()
        state.toEvaluate()
        state.toAfterEvaluate()
        project.projectEvaluationBroadcaster.afterEvaluate(project, state)
        state.configured()
    }

    static void run(Task task, Set<Task> done) {
        if (!done.add(task)) {
            return
        }
        task.taskDependencies.getDependencies(task).each { run(it, done) }
        if (!task.enabled || !((TaskInternal) task).onlyIf.isSatisfiedBy((TaskInternal) task)) {
            println "> Task ${task.path} SKIPPED"
        } else {
            println "> Task ${task.path}"
            ((TaskInternal) task).taskActions.each { action ->
                // a task with an InputChanges parameter runs non-incrementally: every input file is added
                action.setInputChanges(allFilesAdded())
                action.execute(task)
            }
        }
        task.finalizedBy.getDependencies(task).each { run(it, done) }
    }

    private static InputChangesInternal allFilesAdded() {
        return [isIncremental    : { false },
                getFileChanges   : { def files ->
                    (files instanceof FileCollection ? files.files : [files.get().asFile]).collect { File file ->
                        [getFile: { file }, getChangeType: { ChangeType.ADDED }, getFileType: { FileType.FILE },
                         getNormalizedPath: { file.name }] as FileChange
                    }
                },
                getAllFileChanges: { [] }] as InputChangesInternal
    }

    private static void printSetup(Project project) {
        println "Version: ${project.version}"
        project.repositories.each { println "Repository: ${it.name} ${it.hasProperty('url') ? it.url : ''}" }
        if (project.plugins.hasPlugin('java')) {
            project.tasks.getByName('jar').manifest.attributes.each { println "Manifest: ${it.key}: ${it.value}" }
        }
        SigningExtension signing = project.extensions.findByType(SigningExtension)
        if (signing != null) {
            println "Signing required: ${signing.required}, signs: ${project.tasks.withType(Sign)*.name}"
        }
    }
}
