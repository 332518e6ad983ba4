package com.elnoza.gradle;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.gradle.api.GradleException;

/**
 * Opens the repository once in the constructor and keeps it until {@link #close()}, so every query
 * in between reads the same repository handle.
 */
public class GitCLI implements AutoCloseable {

    private static final String REMOTE_BRANCH_IDENTIFIER = "origin/";
    private final Git git;

    public GitCLI(File workingDirectory) {
        try {
            this.git = Git.open(workingDirectory);
        } catch (IOException e) {
            throw new GradleException("Could not instantiate git handler in '" + workingDirectory + "'", e);
        }
    }

    public String getCurrentBranchName() throws IOException {
        String branchName = git.getRepository().getBranch();
        if (isRemoteBranch(branchName)) {
            // Only the first "origin/" prefix is removed, so "origin/release/1.2" yields
            // "release/1.2", which GitState then recognises as a release branch.
            return branchName.replaceFirst(REMOTE_BRANCH_IDENTIFIER, "");
        } else if (ObjectId.isId(branchName)) {
            // JGit gives the commit id as the branch name on a detached HEAD; it becomes the plain
            // word "detached", which GitState checks case-insensitively.
            return "detached";
        }
        return branchName;
    }

    private static boolean isRemoteBranch(String branchName) {
        return branchName.startsWith(REMOTE_BRANCH_IDENTIFIER);
    }

    public String getLongCommitDescription() throws IOException {
        String tag;
        try {
            // Long format always appends "-<commits>-g<hash>", even on a tagged commit, which
            // GitState needs in order to split the output into three parts.
            tag = git.describe().setTags(true).setLong(true).call();
        } catch (GitAPIException e) {
            throw new IOException(e);
        }
        if (tag == null) {
            throw new IOException("No git tag found. Please provide one for this plugin to work.");
        }
        // A leading "v" is dropped, so "v1.2-3-gabc" becomes "1.2-3-gabc".
        if (tag.startsWith("v")) {
            tag = tag.substring(1);
        }
        return tag;
    }

    public boolean hasWorkingDirectoryUncommittedChanges() throws IOException {
        try {
            return git.status().call().hasUncommittedChanges();
        } catch (GitAPIException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        git.close();
    }
}
