/*
 * Prints the overall branch coverage read from a JaCoCo XML report. The constructor sets the task
 * up to run after jacocoTestReport and to be skipped when the report file does not exist. Its
 * action parses the report, reads the branch counter and prints the missed count, the covered
 * count and the covered share.
 */
package com.elnoza.gradle.tasks

import groovy.xml.XmlSlurper

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputFile

class CoverageReportTask extends DefaultTask {
    @InputFile
    File reportFile = project.file('build/reports/jacoco/test/jacocoTestReport.xml')

    CoverageReportTask() {
        group = "verification"
        description = "Generates a simple output based on jacocoTestReport, representing the total coverage"
        dependsOn("jacocoTestReport")

        onlyIf { reportFile.exists() }

        doLast {
            def slurper = new XmlSlurper()
            // The JaCoCo report declares a DOCTYPE, so it must be allowed, but external entities are not resolved
            slurper.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false)
            slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
            slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            def xml = slurper.parse(reportFile)
            // Only counter elements directly under the report root are searched, so the figures
            // cover the whole report rather than a single package or class.
            def counter = xml.counter.find { node -> node.@type == "BRANCH" }
            def missed = counter.@missed.toDouble() ?: 0.0d
            def covered = counter.@covered.toDouble() ?: 0.0d
            def total = missed + covered
            // A total of zero counts as full coverage. For example, 3 missed and 9 covered give 9
            // / 12 * 100 = 75.00%.
            def percentage = total == 0 ? 100.0d : covered / total * 100

            printf("Missed %.0f branches%n", missed)
            printf("Covered %.0f branches%n", covered)
            printf("Total %.2f%%%n", percentage)
        }
    }
}
