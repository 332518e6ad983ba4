/*
 * Holds the plugin's build-script settings under the name in extensionName. The constructor sets
 * conventions so each property has a value even when a build leaves it unset.
 */
package com.elnoza.gradle

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class FormattingExtension {

    static extensionName = 'formatting'

    FormattingExtension() {
        // With the default of true, the bundled profile replaces local copies unless a build sets
        // this to false.
        overwriteLocalProfile.convention(true)
        additionalMiscFormattingSelectors.convention([])
        // A convention is only a fallback, so assigning this property in a build replaces the
        // whole list rather than adding to it.
        conventionalMiscFormattingSelectors.convention(["*.gradle", "README.md", ".gitignore", ".gitattributes"])
    }

    /**
     * If set, the code-style profile and the import order configuration will be
     * copied to the project even if there is already an existing file in the default destination.
     * Files: .owc/owc-code-style.xml and .owc/owc.importorder
     * Default is true.
     */
    abstract Property<Boolean> getOverwriteLocalProfile()

    /**
     * Additional file selectors for miscellaneous formatting.
     * Default is an empty list.
     */
    abstract ListProperty<String> getAdditionalMiscFormattingSelectors()

     /**
      * Conventional file selectors for miscellaneous formatting.
      * Default: ['*.gradle', 'README.md', '.gitignore', '.gitattributes']
      */
    abstract ListProperty<String> getConventionalMiscFormattingSelectors()

}
