/*
 * Describes the publishing vendor through two lazily set string properties: its name and its
 * website.
 */
package com.elnoza.gradle

import org.gradle.api.provider.Property

interface VendorProperty {

    /**
     * The vendor/organization, that publishes the package
     * @return name of the vendor
     */
    Property<String> getName()

    /**
     * The website of the vendor/organization, that publishes the package
     * @return website of the vendor
     */
    Property<String> getWebsite()

}
