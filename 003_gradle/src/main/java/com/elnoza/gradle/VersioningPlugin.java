/*
 * Gradle plugin that adds a "printProjectVersion" help task and sets the project version when the
 * build has not set one. With CI=true and CI_COMMIT_TAG present, the version comes straight from
 * the tag and the repository is not opened. Otherwise it reads the branch (from CI_COMMIT_REF_NAME
 * in CI, or from the repository outside it), the long describe text and the dirty flag through
 * GitCLI. It then hands these to GitState to build the identifier.
 */
package com.elnoza.gradle;

import java.io.File;
import java.io.IOException;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.logging.Logger;

/**
 * <p>Gradle plugin to calculate and apply a version to a project</p>
 * 
 * <p>The version is derived from the latest git tag, the number of commits since that tag, the branch name and the
 * commit id. Tagged, clean commits on a release branch get the plain tag version, everything else a '-SNAPSHOT'
 * version.</p>
 */
public class VersioningPlugin implements Plugin<Project> {

    private static final String GITLAB_ENV_CI = "CI";
    private static final String GITLAB_ENV_BRANCH_NAME = "CI_COMMIT_REF_NAME";
    private static final String GITLAB_ENV_TAG = "CI_COMMIT_TAG";
    private Project project;
    private Logger logger;

    @Override
    public void apply(Project project) {
        this.project = project;
        logger = project.getLogger();

        // The action runs at execution time, so it prints whatever version the project holds by
        // then, including one set later in the build script.
        Task task = project.task("printProjectVersion").doLast(finishedTask -> System.out.println(project.getVersion()));

        task.setGroup("help");
        task.setDescription("Prints the current version of the project");

        applyProjectVersionIfUnspecified();
    }

    private void applyProjectVersionIfUnspecified() {
        // Project.DEFAULT_VERSION is Gradle's "unspecified". Only a version already set before the
        // plugin is applied prevents the git lookup.
        if (project.getVersion().equals(Project.DEFAULT_VERSION)) {
            File workingDirectory = project.getProjectDir();
            logger.info("Working directory: {}", workingDirectory);
            project.setVersion(getArtifactIdentifier(workingDirectory));
            logger.info("Project version: {}", project.getVersion());
        }
    }

    private String getArtifactIdentifier(File workingDirectory) {
        try {
            return tryGetArtifactIdentifier(workingDirectory);
        } catch (IOException e) {
            // Missing tags or missing CI variables become a build failure that carries the
            // IOException's message.
            throw new GradleException(e.getMessage());
        }
    }

    private String tryGetArtifactIdentifier(File workingDirectory) throws IOException {

        final boolean ciEnvironment = isContinuousIntegrationEnvironment();
        String branchName = null;
        if (ciEnvironment) {
            logger.info("Running under a CI environment...");
            String tagName = SystemUtility.getEnvironmentVariableOrNull(GITLAB_ENV_TAG);
            if (tagName != null) {
                logger.info("New tag build is detected, marking this as a release of tag '{}'...", tagName);
                // Returns before GitCLI is created, so a tag build needs no readable repository or
                // describe output.
                return new GitState(tagName).getArtifactIdentifier();
            }
            // In CI the branch comes only from this variable and must be set.
            branchName = SystemUtility.getEnvironmentVariableOrFail(GITLAB_ENV_BRANCH_NAME);
        }

        // try-with-resources closes the repository handle, even when describe or status throws.
        try (GitCLI gitCLI = new GitCLI(workingDirectory)) {
            if (!ciEnvironment) {
                branchName = gitCLI.getCurrentBranchName();
            }
            logger.info("Extracted branch name: {}", branchName);
            String commitDescription = gitCLI.getLongCommitDescription();
            boolean isDirty = gitCLI.hasWorkingDirectoryUncommittedChanges();
            // This matches GitState, which adds "-WIP" only outside CI.
            if (isDirty && !ciEnvironment) {
                logger.info("Working directory is dirty because it has uncommitted changes");
            }

            GitState gitState = new GitState(branchName, commitDescription, isDirty, ciEnvironment);
            return gitState.getArtifactIdentifier();
        }
    }

    private boolean isContinuousIntegrationEnvironment() {
        String variable = SystemUtility.getEnvironmentVariableOrNull(GITLAB_ENV_CI);
        // Only "true", in any letter case, turns CI mode on. Values such as "1" or "yes" leave it
        // off.
        return variable != null && variable.equalsIgnoreCase("true");
    }
}
