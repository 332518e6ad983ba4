/*
 * Checks, through Gradle's ProjectBuilder, what DevelopmentPlugin sets up on a project: applied
 * plugins, jar manifest entries, publication signing, repositories taken from extra properties,
 * and the coverage report chain after Jacoco. Each test builds a project with developmentProject,
 * adjusts the development extension, and then calls evaluate so the plugins' afterEvaluate actions
 * have run before anything is asserted. Tests that need a second project first point dir at a new
 * subfolder, so the second project gets its own project directory. The accepts and coverageReport
 * helpers drive a repository's content filter and the coverageReport task's actions directly,
 * without a Gradle build.
 */
package com.elnoza.gradle

import com.elnoza.gradle.example.Example
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.internal.artifacts.DefaultModuleIdentifier
import org.gradle.api.internal.artifacts.repositories.ArtifactResolutionDetails
import org.gradle.api.internal.artifacts.repositories.ContentFilteringRepository
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.publish.plugins.PublishingPlugin
import org.gradle.internal.component.external.model.DefaultModuleComponentIdentifier
import org.gradle.internal.impldep.org.bouncycastle.bcpg.ArmoredOutputStream
import org.gradle.internal.impldep.org.bouncycastle.bcpg.HashAlgorithmTags
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPEncryptedData
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPPublicKey
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPSecretKey
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPSignature
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder
import org.gradle.plugins.signing.Sign
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.jacoco.plugins.JacocoPlugin
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.security.KeyPairGenerator

import static org.junit.jupiter.api.Assertions.*

class DevelopmentPluginTest {

    // JUnit supplies a new temporary folder here, and developmentProject uses it as the project
    // directory; tests may reassign it to a subfolder.
    @TempDir
    File dir

    // Repositories, extra properties and the version are set before any plugin is applied, and the
    // listed plugins before DevelopmentPlugin, so all of them are already in place when
    // DevelopmentPlugin is applied.
    private Project developmentProject(String version, List<String> plugins, Map<String, String> properties = [:]) {
        // Needed because tests reassign dir to a subfolder that does not exist yet.
        dir.mkdirs()
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        // Gradle names this repository MavenRepo, which is the first entry the repositories test
        // expects.
        project.repositories.mavenCentral()
        // Properties become extra properties, the same place Example.main puts -P values, so the
        // plugin sees them as it would see -P arguments.
        properties.each { project.extensions.extraProperties.set(it.key, it.value) }
        project.version = version
        plugins.each { project.apply(plugin: it) }
        project.apply(plugin: DevelopmentPlugin)
        return project
    }

    // Example.evaluate runs the afterEvaluate actions but skips the beforeEvaluate step that plain
    // Project.evaluate would need.
    private static void evaluate(Project project) {
        Example.evaluate((ProjectInternal) project)
    }

    @Test
    void appliesThePluginsAndFillsTheJarManifestWithAndWithoutVendor() {
        Project project = developmentProject('1.2.3', ['java'])
        // With a vendor name set, both Created-By and Implementation-Vendor are expected to carry
        // it.
        project.development.vendor.name = 'Elnoza'
        evaluate(project)
        [VersioningPlugin, FormattingPlugin, PublishingPlugin, JacocoPlugin].each {
            assertTrue(project.plugins.hasPlugin(it))
        }
        def attributes = project.tasks.jar.manifest.attributes
        // The version attribute goes through toString, so the check holds even if the manifest
        // keeps a non-String value that renders as 1.2.3.
        assertEquals(['Elnoza', 'Elnoza', '1.2.3'], [attributes['Created-By'], attributes['Implementation-Vendor'], attributes['Implementation-Version'].toString()])
        // Signing stays off when the extension does not enable it.
        assertFalse(project.development.signing.enabled.get())

        // The second project sets no vendor: Implementation-Vendor must be absent, while
        // Specification-Version still carries the project version.
        dir = new File(dir, 'plain')
        project = developmentProject('1.2.3', ['java'])
        evaluate(project)
        attributes = project.tasks.jar.manifest.attributes
        assertEquals([null, '1.2.3'], [attributes['Implementation-Vendor'], attributes['Specification-Version'].toString()])
    }

    @Test
    void releaseVersionSignsEveryPublicationWithTheKeyFromTheProperties() {
        // Makes a new 2048-bit RSA key, wraps it as a PGP secret key guarded by the passphrase
        // 'secret' with AES-256, and writes it ASCII-armored to key.asc for the plugin to read
        // through signingKeyPath.
        def keyPair = KeyPairGenerator.getInstance('RSA').tap { initialize(2048) }.generateKeyPair()
        def pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair, new Date())
        def sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1)
        def secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pair, 'test', sha1, null, null,
                new JcaPGPContentSignerBuilder(pair.publicKey.algorithm, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build('secret'.chars))
        File key = new File(dir, 'key.asc')
        key.withOutputStream { new ArmoredOutputStream(it).withCloseable { secretKey.encode(it) } }
        // The 64-bit PGP key ID is formatted as 16 upper-case hex digits and the last 8 are kept;
        // for example, an ID of 0x0123456789ABCDEF gives '89ABCDEF'.
        String keyId = String.format('%016X', secretKey.keyID).substring(8)
        // Version 1.10.0 has no -SNAPSHOT suffix, which is what lets signing take effect; compare
        // the snapshot case in the next test.
        Project project = developmentProject('1.10.0', ['java', 'maven-publish', 'signing'],
                [signingKeyId: keyId, signingKeyPath: key.path, signingKeyPassword: 'secret'])
        // A single publication named library leads Gradle to name its Sign task
        // signLibraryPublication.
        project.publishing.publications.create('library', MavenPublication) { from project.components.java }
        project.development.signing.enabled = true
        evaluate(project)

        assertTrue(project.signing.required)
        assertEquals(['signLibraryPublication'], project.tasks.withType(Sign)*.name)
        assertEquals(keyId, project.tasks.signLibraryPublication.signatory.keyId)
        // Producing a non-empty signature shows that the key file, key ID and passphrase from the
        // properties were all loaded.
        assertTrue(project.signing.signatory.sign(new ByteArrayInputStream('jar'.bytes)).length > 0)
    }

    @Test
    void signingWithoutSigningPluginFailsAndSnapshotsAreNotSigned() {
        Project project = developmentProject('1.2.3', ['java'])
        project.development.signing.enabled = true
        // The plugin's exception may arrive wrapped by Gradle, so the whole cause chain is
        // collected and searched for it.
        def error = assertThrows(Exception) { evaluate(project) }
        List<Throwable> causes = []
        for (Throwable cause = error; cause != null; cause = cause.cause) {
            causes << cause
        }
        assertTrue(causes.any { it instanceof GradleException && it.message.startsWith("Cannot apply signing without gradle 'signing' plugin") })

        // A -SNAPSHOT version gets no Sign task even with signing enabled and the signing plugin
        // applied.
        dir = new File(dir, 'snapshot')
        project = developmentProject('1.2.3-SNAPSHOT', ['java', 'maven-publish', 'signing'])
        project.publishing.publications.create('library', MavenPublication) { from project.components.java }
        project.development.signing.enabled = true
        evaluate(project)
        assertTrue(project.tasks.withType(Sign).empty)
    }

    @Test
    void repositoriesFromPropertiesWithCredentialsUnlessDisabledOrAlreadyDeclared() {
        // Snapshots and releases are enabled with URLs, snapshots are limited to the default
        // branch, a backup URL is given, and mavenUser and mavenPass supply the credentials.
        Project project = developmentProject('1.2.3', ['java'], [developmentRepositorySnapshotsEnabled          : 'true',
                                                developmentRepositorySnapshotsUrl              : 'https://repo.test/snapshots',
                                                developmentRepositorySnapshotsOnlyDefaultBranch: 'true',
                                                developmentRepositoryReleasesEnabled           : 'true',
                                                developmentRepositoryReleasesUrl               : 'https://repo.test/releases',
                                                developmentRepositoryBackupUrl                 : 'https://repo.test/backup',
                                                mavenUser                                      : 'user', mavenPass: 'pass'])
        // A repository already named releases is declared, so the expected result keeps its
        // other.test URL instead of the URL from the properties.
        project.repositories.maven { name = 'releases'; url = 'https://other.test/releases' }
        // A repository registered through the development extension is expected to show up among
        // the project's repositories.
        project.development.repositories.register('extra') { url = 'https://repo.test/extra' }
        evaluate(project)

        // Map equality ignores order, so this checks only names and URLs; the backup URL is not
        // expected to appear as a repository of its own.
        assertEquals([MavenRepo: 'https://repo.maven.apache.org/maven2/', releases: 'https://other.test/releases', extra: 'https://repo.test/extra',
                      snapshots: 'https://repo.test/snapshots'], project.repositories.collectEntries { [it.name, it.url.toString()] })
        MavenArtifactRepository snapshots = project.repositories.snapshots
        assertEquals(['user', 'pass'], [snapshots.credentials.username, snapshots.credentials.password])
        // With OnlyDefaultBranch set, the snapshots repository accepts a branch-tagged snapshot
        // like 1.2.3-main-42-SNAPSHOT and rejects both a plain -SNAPSHOT version and a release.
        assertEquals([true, false, false], ['1.2.3-main-42-SNAPSHOT', '1.2.3-SNAPSHOT', '1.2.3'].collect { accepts(snapshots, it) })
        // The extension-registered repository has no such filter, so it accepts a release version.
        assertTrue(accepts(project.repositories.extra, '1.2.3'))
    }

    // Runs the repository's content filter on stub resolution details for com.elnoza:library at
    // the given version. A filter rejects by calling notFound, which turns found to false. The map
    // is coerced to the interface, so a call to a method missing from the map would throw.
    private static boolean accepts(MavenArtifactRepository repository, String version) {
        boolean found = true
        def module = DefaultModuleIdentifier.newId('com.elnoza', 'library')
        ((ContentFilteringRepository) repository).contentFilter.execute([
                getModuleId     : { module },
                getComponentId  : { DefaultModuleComponentIdentifier.newId(module, version) },
                isVersionListing: { false },
                notFound        : { found = false }] as ArtifactResolutionDetails)
        return found
    }

    @Test
    void coverageReportPrintsBranchCoverageAfterJacocoTestReport() {
        Project project = developmentProject('1.2.3', ['java'])
        evaluate(project)
        // The chain expected here is test, then jacocoTestReport, then exactly coverageReport,
        // each added as a finalizer.
        assertTrue(project.tasks.test.finalizedBy.getDependencies(null)*.name.contains('jacocoTestReport'))
        assertEquals([project.tasks.coverageReport] as Set, project.tasks.jacocoTestReport.finalizedBy.getDependencies(null))
        // Only the XML report is produced, which is the file the coverage task reads.
        assertTrue(project.tasks.jacocoTestReport.reports.xml.required.get())
        assertFalse(project.tasks.jacocoTestReport.reports.html.required.get())

        // A hand-written report at Jacoco's default XML path stands in for a real test run.
        File report = project.file('build/reports/jacoco/test/jacocoTestReport.xml')
        report.parentFile.mkdirs()
        // The BRANCH counter gives 3 missed and 9 covered, so 9 of 12 branches is 75.00%; the LINE
        // counter plays no part.
        report.text = '<report name="x"><counter type="LINE" missed="1" covered="1"/><counter type="BRANCH" missed="3" covered="9"/></report>'
        assertEquals(['Missed 3 branches', 'Covered 9 branches', 'Total 75.00%'], coverageReport(project))
        // With no BRANCH counter both counts are 0, and the expected total for that case is
        // 100.00%.
        report.text = '<report name="x"><counter type="LINE" missed="1" covered="1"/></report>'
        assertEquals(['Missed 0 branches', 'Covered 0 branches', 'Total 100.00%'], coverageReport(project))
    }

    // Runs the task's actions directly while System.out is swapped for a buffer, then splits the
    // captured text into lines. The finally block restores System.out even if an action throws.
    private static List<String> coverageReport(Project project) {
        def out = new ByteArrayOutputStream()
        PrintStream stdout = System.out
        System.out = new PrintStream(out, true)
        try {
            project.tasks.coverageReport.actions.each { it.execute(project.tasks.coverageReport) }
        } finally {
            System.out = stdout
        }
        return out.toString().readLines()
    }
}
