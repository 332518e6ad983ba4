/*
 * Holds a single on/off flag for switching an optional task.
 */
package com.elnoza.gradle

import org.gradle.api.provider.Property

interface TaskProperty {

    /**
     * Check to enable or disable this task
     * @return flag to enable or disable this task
     */
    Property<Boolean> getEnabled()

}
