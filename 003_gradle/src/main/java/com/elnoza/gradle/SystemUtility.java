/*
 * Runs an external command and returns its standard output, and reads environment variables. The
 * variable helpers come in two forms, one that fails when the variable is unset and one that
 * returns null.
 */
package com.elnoza.gradle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

public class SystemUtility {

    /**
     * When null, commands run in the JVM's current directory.
     */
    private File workingDirectory = null;

    public SystemUtility() {}

    public SystemUtility(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String executeShellCommand(String command) throws IOException {
        Process process;
        if (workingDirectory != null) {
            // Runtime.exec(String) splits the command on whitespace and starts it directly, not
            // through a shell. Quoting, pipes and redirects are therefore not interpreted.
            process = Runtime.getRuntime().exec(command, null, workingDirectory);
        } else {
            process = Runtime.getRuntime().exec(command);
        }

        // Only standard output is read, and lines are joined with "\n", so there is no trailing
        // newline. The exit code is not checked.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * @return The content of an environment variable
     * @throws IOException
     *             when the variable is not set
     */
    public static String getEnvironmentVariableOrFail(String variableKey) throws IOException {
        String value = getEnvironmentVariableOrNull(variableKey);
        if (value == null) {
            throw new IOException("CI environment variable: '" + variableKey + "' was not set.");
        }
        return value;
    }

    public static String getEnvironmentVariableOrNull(String variableKey) {
        return System.getenv(variableKey);
    }
}
