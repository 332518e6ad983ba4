/*
 * Describes one publishing target: a name, an enabled flag, a URL, a flag that limits publishing
 * to the default branch, and a credentials action paired with the credentials class it configures.
 * The credentials method stores the class and the action together, so a consumer can read both
 * through getCredentialsType and getCredentials.
 */
package com.elnoza.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.PasswordCredentials
import org.gradle.api.credentials.Credentials
import org.gradle.api.provider.Property

/**
 * Extension for configuration of a repository to publish to
 */
abstract class RepositoryProperty {

    /**
     * The user-defined name of the repository property
     * @return name of the property as a string
     */
    abstract String getName()

    /**
     * Publish to this repository (default: true)
     * @return if publishing to this repository is enabled
     */
    abstract Property<Boolean> getEnabled()

    /**
     * Repository URL
     * @return the URL of the repository
     */
    abstract Property<String> getUrl()

    /**
     * Defaults to password credentials until credentials(Class, Action) replaces it.
     */
    protected Class<? extends Credentials> credentialsType = PasswordCredentials

    /**
     * The convention keeps every repository enabled unless a build script sets enabled to false.
     */
    RepositoryProperty(){
        // Default values for properties
        enabled.convention(true)
    }

    protected Class<? extends Credentials> getCredentialsType() {
        return credentialsType
    }

    /**
     * Credentials configuration for the repository
     * @return configuration action
     * @see org.gradle.api.artifacts.repositories.PasswordCredentials
     */
    abstract Action<? extends Credentials> getCredentials()

    abstract void setCredentials(Action<? extends Credentials> action)

    /**
     * Configuration for the repository - Credentials
     * @param credentialsType type of the credentials
     * @param action action configuring the credentials
     */
    <T extends Credentials> void credentials(Class<T> credentialsType, Action<? extends T> action) {
        // The type and the action are set together so the stored class always matches what the
        // action configures.
        this.credentialsType = credentialsType
        this.credentials = action
    }

    /**
     * Publish only from the default branch
     * @return should only publish from default branch
     */
    abstract Property<Boolean> getOnlyDefaultBranch()
}
