package com.elnoza.gradle

import com.elnoza.gradle.example.Example
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class FormattingPluginTest {

    @TempDir
    File dir

    @Test
    void spotlessApplyFormatsJavaWithTheBundledProfileBeforeBuild() {
        // The source has unsorted imports, an unused java.io.File import, and irregular spacing
        // and indentation, so every formatting step has work to do.
        File source = new File(dir, 'src/main/java/a/Greeter.java')
        source.parentFile.mkdirs()
        source.text = 'package a;\nimport java.util.List;\nimport java.io.File;\nimport java.util.ArrayList;\n' +
                'class Greeter {\n  List<String>   greet(){\n return new ArrayList<>();}\n}'
        // Trailing spaces give the Markdown step something to strip.
        new File(dir, 'README.md').text = 'text   \n'
        // Unlike the profile test, this project uses the real Gradle user home under the user's
        // home folder.
        Project project = ProjectBuilder.builder().withProjectDir(dir)
                .withGradleUserHomeDir(new File(System.getProperty('user.home'), '.gradle')).build()
        project.apply(plugin: 'java')
        project.repositories.mavenCentral()
        project.apply(plugin: FormattingPlugin)
        Example.evaluate((ProjectInternal) project)

        assertTrue(project.tasks.build.taskDependencies.getDependencies(null)*.name.contains('spotlessApply'))
        assertTrue(project.tasks.assemble.taskDependencies.getDependencies(null)*.name.contains('spotlessApply'))
        project.tasks.matching { it.name.startsWith('spotless') }.each {
            assertTrue(it.taskDependencies.getDependencies(it)*.name.contains('checkDefaultCodeStyleProfile'))
        }
        Example.run(project.tasks.spotlessApply, [] as Set)

        // Expected: the unused import is removed, the rest are sorted after a blank line, the
        // indent is four spaces, and the file ends with a newline.
        assertEquals('package a;\n\nimport java.util.ArrayList;\nimport java.util.List;\n\nclass Greeter {\n' +
                '    List<String> greet() {\n        return new ArrayList<>();\n    }\n}\n', source.text)
        assertEquals('text\n', new File(dir, 'README.md').text)
    }

    @Test
    void profileCheckCopiesBothFilesAndKeepsExistingOnesWhenNotOverwriting() {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.apply(plugin: FormattingPlugin)
        // A local import-order file exists beforehand, while the code style XML does not.
        File importOrder = new File(dir, '.owc/owc.importorder')
        importOrder.parentFile.mkdirs()
        importOrder.text = 'local'
        // With overwriting off, the existing file keeps its local text, but the missing XML is
        // still copied from the bundled classpath resource.
        project.formatting.overwriteLocalProfile = false
        Example.run(project.tasks.checkDefaultCodeStyleProfile, [] as Set)

        assertEquals('local', importOrder.text)
        assertEquals(getClass().getResource('/.owc/owc-code-style.xml').text, new File(dir, '.owc/owc-code-style.xml').text)

        // A new empty done set lets the task run again, and with overwriting on the local file is
        // replaced by the bundled one.
        project.formatting.overwriteLocalProfile = true
        Example.run(project.tasks.checkDefaultCodeStyleProfile, [] as Set)
        assertEquals(getClass().getResource('/.owc/owc.importorder').text, importOrder.text)
    }
}
