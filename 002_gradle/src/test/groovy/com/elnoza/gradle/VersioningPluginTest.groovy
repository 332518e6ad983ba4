/*
 * Checks how VersioningPlugin and GitState build a version from git: the latest tag, the commit
 * count since it, the branch, the abbreviated hash, a dirty working tree and a detached head. It
 * also covers GitState's CI-style constructors and its parsing of describe strings. version()
 * builds a new project on each call, so every assertion sees the repository as it is at that
 * moment.
 */
package com.elnoza.gradle

import com.elnoza.gradle.example.Example
import org.eclipse.jgit.api.Git
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class VersioningPluginTest {

    @TempDir
    File dir

    // Also checks that printProjectVersion prints the version on a line of its own, by capturing
    // System.out and restoring it in finally.
    private String version() {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.apply(plugin: VersioningPlugin)
        def out = new ByteArrayOutputStream()
        PrintStream stdout = System.out
        System.out = new PrintStream(out, true)
        try {
            Example.run(project.tasks.printProjectVersion, [] as Set)
        } finally {
            System.out = stdout
        }
        assertTrue(out.toString().contains(project.version.toString() + System.lineSeparator()))
        return project.version
    }

    // Appends a line to the tracked file, commits it unsigned, and returns the 7-character hash
    // that appears after g in the expected versions.
    private static String commit(Git git) {
        new File(git.repository.workTree, 'file').append('line\n')
        git.add().addFilepattern('file').call()
        return git.commit().setMessage('change').setSign(false).call().id.abbreviate(7).name()
    }

    @Test
    void versionFromGitTagBranchDirtinessAndDetachedHead() {
        Git git = Git.init().setDirectory(dir).setInitialBranch('main').call()
        String tagged = commit(git)
        git.tag().setName('v1.2.3').setAnnotated(false).call()
        // On main, right at the tag, the count is 000 and no branch name appears, yet the version
        // is still a snapshot.
        assertEquals("1.2.3-000-g$tagged-SNAPSHOT".toString(), version())

        git.checkout().setCreateBranch(true).setName('release/1.2').call()
        // On a release branch sitting at the tag, the version is just the tag number.
        assertEquals('1.2.3', version())

        git.checkout().setCreateBranch(true).setName('feature/x').call()
        String next = commit(git)
        // One commit on feature/x gives a count of 001, zero-padded to three digits, and the slash
        // in the branch name becomes a dash.
        assertEquals("1.2.3-001-feature-x-g$next-SNAPSHOT".toString(), version())

        new File(dir, 'file').append('work\n')
        // An uncommitted change adds the -WIP suffix.
        assertEquals("1.2.3-001-feature-x-g$next-SNAPSHOT-WIP".toString(), version())

        // Stashing cleans the working tree before the hash is checked out; a detached head shows
        // up as DETACHED in place of the branch.
        git.stashCreate().call()
        git.checkout().setName(next).call()
        assertEquals("1.2.3-001-DETACHED-g$next-SNAPSHOT".toString(), version())
    }

    @Test
    void versionOnCiFromTagOrBranchVariable() {
        // Given only a tag, the version is the tag without its leading v.
        assertEquals('2.0.1', new GitState('v2.0.1').artifactIdentifier)
        assertEquals('2.0.1-003-feature-x-gabc-SNAPSHOT', new GitState('feature/x', '2.0.1-3-gabc', true, true).artifactIdentifier)
        // A missing CI variable raises an IOException whose message names the variable.
        def error = assertThrows(IOException) { SystemUtility.getEnvironmentVariableOrFail('CI_COMMIT_REF_NAME') }
        assertEquals("CI environment variable: 'CI_COMMIT_REF_NAME' was not set.", error.message)
    }

    @Test
    void noGitRepositoryFailsTheBuild() {
        // An empty folder has no git repository, so computing the version fails the build with
        // that cause.
        def error = assertThrows(GradleException) { version() }
        assertTrue(error.cause.message.startsWith('Could not instantiate git handler'))
    }

    @Test
    void gitDescribeParsingAndSnapshotRules() {
        // The two-part tag 1.2 is padded to 1.2.0. The identifier ends in -SNAPSHOT, yet snapshot
        // is false until dirty is set.
        GitState state = new GitState('release/1', '1.2-4-gabc', false)
        assertEquals('1.2.0', state.versionNumber)
        assertEquals('1.2.0-004-release-gabc-SNAPSHOT', state.artifactIdentifier)
        assertFalse(state.snapshot)
        state.dirty = true
        assertTrue(state.snapshot)
        // On master, at 0 commits past the tag, the version counts as a snapshot.
        assertTrue(new GitState('master', '1.2.3-0-gabc', false).snapshot)
        assertEquals('1.2.3-000-gabc-SNAPSHOT', new GitState('master', '1.2.3-0-gabc', false).artifactIdentifier)

        // A describe string with no count and hash part, or a version with only one number, is
        // rejected; a non-numeric part fails while being parsed as a number.
        assertThrows(IllegalArgumentException) { new GitState('main', '1.2.3', false) }
        assertThrows(IllegalArgumentException) { new GitState('main', '1-0-gabc', false) }
        assertThrows(NumberFormatException) { new GitState('main', '1.x-0-gabc', false) }

        // A version counts as a snapshot only when it ends in -SNAPSHOT or -SNAPSHOT-WIP, so
        // -SNAPSHOT-X does not count.
        assertTrue(GitState.isSnapshot('1.2.3-000-gabc-SNAPSHOT'))
        assertTrue(GitState.isSnapshot('1.2.3-000-gabc-SNAPSHOT-WIP'))
        assertFalse(GitState.isSnapshot('1.2.3'))
        assertFalse(GitState.isSnapshot('1.2.3-SNAPSHOT-X'))
    }
}
