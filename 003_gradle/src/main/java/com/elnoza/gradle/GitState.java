/*
 * Turns a branch name, the long `git describe` text and a dirty flag into a version string for a
 * build artifact. Either constructor that takes describe text parses it into major, minor and
 * patch numbers, a commit count and a commit description. The tag-only constructor instead parses
 * a bare tag and marks the state as a tagged, clean release build. getArtifactIdentifier then
 * picks one of two forms: the plain version for tagged, clean release-branch commits, or a
 * snapshot form built from the version, the padded commit count, a branch label and the commit
 * description.
 */
package com.elnoza.gradle;

public class GitState {

    private String branchName;
    /**
     * -1 means "not parsed yet". For patchVersion it also means the tag had no third part, and
     * getVersionNumber prints that as 0.
     */
    private int majorVersion = -1;
    private int minorVersion = -1;
    private int patchVersion = -1;
    private String commitDescription;
    private int numberOfCommitsSinceLatestTag;
    private boolean isCommitTagged;
    private boolean isWorkingDirectoryDirty;
    /**
     * When true, a dirty tree still gets plain "-SNAPSHOT" and never "-WIP".
     */
    private boolean isContinuousIntegrationEnvironment = false;

    /**
     * @param gitDescribeOutput
     *            Output of `git describe --tags --long`
     */
    public GitState(String branchName, String gitDescribeOutput, boolean isWorkingDirectoryDirty) {
        this.branchName = branchName;
        this.isWorkingDirectoryDirty = isWorkingDirectoryDirty;
        // Called last so a parse error surfaces after the branch and dirty flag are stored. The
        // object is not usable if this throws.
        setGitDescribeOutput(gitDescribeOutput);
    }
    
    /**
     * @param gitDescribeOutput
     *            Output of `git describe --tags --long`
     */
    public GitState(String branchName, String gitDescribeOutput,
            boolean isWorkingDirectoryDirty, boolean isContinuousIntegrationEnvironment) {
        this(branchName, gitDescribeOutput, isWorkingDirectoryDirty);
        this.isContinuousIntegrationEnvironment = isContinuousIntegrationEnvironment;
    }

    /**
     * Used for tag builds. commitDescription stays null and the commit count stays 0. With the
     * "release/" prefix and clean, tagged flags, getArtifactIdentifier always takes the release
     * path, so "v1.4" yields "1.4.0".
     */
    public GitState(String tagName) {
        this.branchName = "release/" + tagName;
        this.isCommitTagged = true;
        this.isWorkingDirectoryDirty = false;
        this.isContinuousIntegrationEnvironment = true;
        parseVersionString(normalizeVersionNumber(tagName));
    }
    
    public void setGitDescribeOutput(String gitDescribeOutput) throws IllegalArgumentException {
        // The text before the first dash is the tag, e.g. "1.2-5-gabc123" gives version "1.2". A
        // describe string with no dash is rejected.
        int versionSplitIdx = gitDescribeOutput.indexOf("-");
        if (versionSplitIdx == -1) {
            throw new IllegalArgumentException("Git describe output needs to be in long format.");
        }
        parseVersionString(gitDescribeOutput.substring(0, versionSplitIdx));
        // From the same example, part [1] gives 5 commits and part [2] gives "gabc123". A count of
        // 0 means HEAD is the tagged commit itself.
        numberOfCommitsSinceLatestTag = Integer.parseInt(gitDescribeOutput.split("-")[1]);
        commitDescription = gitDescribeOutput.split("-")[2];
        isCommitTagged = numberOfCommitsSinceLatestTag == 0;
    }

    public String getArtifactIdentifier() {
        if (versionShouldBeReleased()) {
            return getReleaseArtifactIdentifier();
        }
        return getDevelopmentArtifactIdentifier();
    }

    /**
     * All three conditions must hold. A dirty tree or any commit after the tag on a release branch
     * falls back to the snapshot form.
     */
    private boolean versionShouldBeReleased() {
        return isReleaseBranch()
                && isCommitTagged && !isWorkingDirectoryDirty;
    }

    private String getReleaseArtifactIdentifier() {
        return getVersionNumber();
    }

    /**
     * With version 1.2.0, 5 commits and "gabc123", branch "feature/x" gives
     * "1.2.0-005-feature-x-gabc123-SNAPSHOT". The slash is replaced so the label stays one
     * dash-separated token. On "main" the result is "1.2.0-005-gabc123-SNAPSHOT".
     */
    private String getDevelopmentArtifactIdentifier() {
        String artifactIdentifier;

        if (isReleaseBranch()) {
            artifactIdentifier = getBranchSpecificArtifactIdentifier("release");
        } else if (isMasterBranch()) {
            artifactIdentifier = getDefaultArtifactIdentifier();
        } else if (isDetachedBranch()) {
            artifactIdentifier = getBranchSpecificArtifactIdentifier("DETACHED");
        } else {
            String escapedBranchName = branchName.replace("/", "-");
            artifactIdentifier = getBranchSpecificArtifactIdentifier(escapedBranchName);
        }

        artifactIdentifier += getWorkingDirectoryStateDescription();

        return artifactIdentifier;
    }

    private void parseVersionString(String version) {
        // A leading "v" is removed again here, so both constructors accept "v1.2". Non-numeric
        // parts throw NumberFormatException, and any parts after the third are ignored.
        String[] versionNumbers = normalizeVersionNumber(version).split("\\.");
        if (versionNumbers.length == 0) {
            throw new IllegalArgumentException("Version number is malformed: " + version);
        } else if (versionNumbers.length < 2) {
            throw new IllegalArgumentException(
                    "This plugin needs at least a major and minor version in the form of '<major>.<minor>'.");
        }
        majorVersion = Integer.parseInt(versionNumbers[0]);
        minorVersion = Integer.parseInt(versionNumbers[1]);
        if (versionNumbers.length > 2) {
            patchVersion = Integer.parseInt(versionNumbers[2]);
        }
    }

    private String normalizeVersionNumber(String versionNumber) {
        return versionNumber.startsWith("v") ? versionNumber.substring(1) : versionNumber;
    }

    private boolean isReleaseBranch() {
        // This is a prefix test, so any name starting with "release" counts, not only
        // "release/...".
        return branchName.startsWith("release");
    }

    private boolean isMasterBranch() {
        return branchName.equals("master") || branchName.equals("main");
    }

    private boolean isDetachedBranch() {
        // Matches the word GitCLI substitutes for a detached HEAD.
        return branchName.equalsIgnoreCase("detached");
    }

    private String getBranchSpecificArtifactIdentifier(String branchDescription) {
        return String.join("-", getVersionNumber(), getNumberOfCommitsWithLeadingZeros(), branchDescription, commitDescription);
    }

    private String getDefaultArtifactIdentifier() {
        return String.join("-", getVersionNumber(), getNumberOfCommitsWithLeadingZeros(), commitDescription);
    }

    private String getWorkingDirectoryStateDescription() {
        String result;
        if (isWorkingDirectoryDirty && !isContinuousIntegrationEnvironment) {
            result = "-SNAPSHOT-WIP";
        } else {
            result = "-SNAPSHOT";
        }
        return result;
    }

    private String getNumberOfCommitsWithLeadingZeros() {
        // Pads to at least three digits: 5 becomes "005" and 1234 stays "1234".
        return String.format("%03d", numberOfCommitsSinceLatestTag);
    }

    public String getBranchName() {
        return branchName;
    }

    public String getVersionNumber() {
        return String.join(".", String.valueOf(majorVersion), String.valueOf(minorVersion), String.valueOf(Math.max(patchVersion, 0)));
    }

    public int getNumberOfCommitsSinceLatestTag() {
        return numberOfCommitsSinceLatestTag;
    }

    public String getCommitDescription() {
        return commitDescription;
    }

    public boolean isCommitTagged() {
        return isCommitTagged;
    }

    public void setDirty(boolean value) {
        isWorkingDirectoryDirty = value;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public boolean isDirty() {
        return isWorkingDirectoryDirty;
    }

    public boolean isContinuousIntegrationEnvironment() {
        return isContinuousIntegrationEnvironment;
    }
    
    /**
     * This depends only on the dirty flag and the branch name, not on whether the commit is
     * tagged. It can therefore return false for an untagged release-branch commit whose artifact
     * identifier still ends in "-SNAPSHOT".
     */
    public boolean isSnapshot(){
        return isWorkingDirectoryDirty || !isReleaseBranch();
    }
    
    /**
     * Recognises the two suffixes produced by getWorkingDirectoryStateDescription, with or without
     * "-WIP".
     */
    public static boolean isSnapshot(String version){
        return version.matches("^.*-SNAPSHOT(-WIP)?$");
    }
}
