/*
 * Runs the plug-in against an in-process S3Proxy server whose store is a jclouds filesystem blob
 * store in a fresh temporary directory, started once per class with one bucket. plugin builds and
 * initializes an instance aimed at that server; put and get call it, while exists checks keys
 * straight in the blob store. request fakes a multi-file request from maps, recording each
 * filetype's result or failure message in the caller's map. Each test method uses its own
 * execution id, so their keys in the shared bucket never overlap.
 */
package com.bradaria.rundeckpro.plugins

import com.dtolabs.bradaria.core.logging.ExecutionFileStorageException
import com.dtolabs.bradaria.core.logging.MultiFileStorageRequest
import com.dtolabs.bradaria.core.logging.MultiFileStorageRequestErrors
import com.dtolabs.bradaria.core.logging.StorageFile
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.plugins.descriptions.PluginProperty
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.nio.file.Files

import static org.junit.Assert.*

class S3LogFileStoragePluginTest {
    static final String SECRET = 'test-secret'
    static S3Proxy proxy
    static BlobStoreContext blobs

    @BeforeClass
    static void startS3() {
        Properties props = new Properties()
        props.setProperty('jclouds.filesystem.basedir', Files.createTempDirectory('s3').toString())
        blobs = ContextBuilder.newBuilder('filesystem').credentials('id', 'cred').overrides(props)
                .buildView(BlobStoreContext)
        blobs.blobStore.createContainerInLocation(null, 'test-bradaria-logs')
        // Port 0 lets the OS pick a free port, which plugin reads back through proxy.port; this
        // key id with SECRET is the one identity the proxy accepts.
        proxy = S3Proxy.builder().blobStore(blobs.blobStore).endpoint(URI.create('http://127.0.0.1:0'))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, 'YOUR_AWS_ACCESS_KEY_ID', SECRET).build()
        proxy.start()
    }

    @AfterClass
    static void stopS3() {
        proxy.stop()
        blobs.close()
    }

    // Set up as main does, against the in-process server.
    static S3LogFileStoragePlugin plugin(String execid, String secret = SECRET, Map props = [:]) {
        // Single quotes keep '$PROJECT/$ID' literal for initialize to expand; the endpoint GString
        // fills in the port.
        def p = new S3LogFileStoragePlugin(AWSAccessKeyId: 'YOUR_AWS_ACCESS_KEY_ID', AWSSecretKey: secret,
                bucket: 'test-bradaria-logs', path: 'logs/$PROJECT/$ID.log', region: 'us-east-1',
                endpoint: "http://127.0.0.1:${proxy.port}")
        props.each { k, v -> p[k] = v }
        p.initialize([project: 'test', execid: execid, username: 'testuser'])
        p
    }

    static boolean exists(String key) {
        blobs.blobStore.blobExists('test-bradaria-logs', key)
    }

    static boolean put(S3LogFileStoragePlugin p, String filetype, String text, boolean partial = false) {
        byte[] bytes = text.bytes
        partial ? p.partialStore(filetype, new ByteArrayInputStream(bytes), bytes.length, new Date()) :
                p.store(filetype, new ByteArrayInputStream(bytes), bytes.length, new Date())
    }

    static String get(S3LogFileStoragePlugin p, String filetype, boolean partial = false) {
        def out = new ByteArrayOutputStream()
        // The result comes from the bytes written to out, decoded with the platform default
        // charset; the boolean return is ignored.
        partial ? p.partialRetrieve(filetype, out) : p.retrieve(filetype, out)
        out.toString()
    }

    static MultiFileStorageRequest request(Map results, Map<String, Boolean> files, boolean errors) {
        // Every fake file yields the single byte 'x'; the map value is its completeness, with
        // false marking a partial file.
        def storageFiles = files.collectEntries { ft, complete ->
            [ft, [isComplete: { complete }, getInputStream: { new ByteArrayInputStream('x'.bytes) },
                  getLength: { 1L }, getLastModified: { new Date() }] as StorageFile]
        }
        def methods = [getAvailableFiletypes    : { files.keySet() },
                       getStorageFile           : { String ft -> storageFiles[ft] },
                       storageResultForFiletype : { String ft, boolean ok -> results[ft] = ok },
                       storageFailureForFiletype: { String ft, String msg -> results[ft] = msg }]
        // The plain coercion does not implement MultiFileStorageRequestErrors, so its failure
        // closure goes unused and the test expects failures there as false results.
        errors ? methods as MultiFileStorageRequestErrors : methods as MultiFileStorageRequest
    }

    @Test
    void registeredWithProperties() {
        Plugin reg = S3LogFileStoragePlugin.getAnnotation(Plugin)
        assertEquals(['ExecutionFileStorage', 'com.bradaria.rundeckpro.amazon-s3'], [reg.service(), reg.name()])
        def defaults = ['checkpoint', 'allowDeleteFiles'].collect {
            S3LogFileStoragePlugin.getDeclaredField(it).getAnnotation(PluginProperty).defaultValue()
        }
        assertEquals(['true', 'false'], defaults)
    }

    @Test
    void storeRetrieveAndAvailable() {
        def p = plugin('1')
        // Absent before any store; afterwards the filetype is given both with and without a
        // leading dot, and both reach one key.
        assertFalse(p.isAvailable('.rdlog'))
        assertTrue(put(p, '.rdlog', 'final log'))
        assertTrue(exists('logs/test/1.log.rdlog'))
        assertTrue(p.isAvailable('rdlog'))
        assertEquals('final log', get(p, 'rdlog'))
    }

    @Test
    void partialStoreRetrieveAndAvailable() {
        def p = plugin('2')
        assertTrue(put(p, '.rdlog', 'partial log', true))
        assertTrue(exists('logs/test/2.log.rdlog.part'))
        assertFalse(exists('logs/test/2.log.rdlog'))
        assertTrue(p.isPartialAvailable('.rdlog'))
        assertEquals('partial log', get(p, '.rdlog', true))
        // Same key, other execution id: the partial is not this execution's.
        p.context.execid = '3'
        assertFalse(p.isPartialAvailable('.rdlog'))
    }

    @Test
    void storeRemovesMatchingPartial() {
        def p = plugin('4')
        put(p, '.rdlog', 'partial', true)
        put(p, '.rdlog', 'final')
        assertFalse(exists('logs/test/4.log.rdlog.part'))
        assertFalse(p.isPartialAvailable('.rdlog'))
    }

    @Test
    void optionsFollowCheckpoint() {
        // The assertions tie partial store and retrieve to checkpoint, while full store and
        // retrieve stay supported.
        def p = plugin('5', SECRET, [checkpoint: false])
        assertEquals([true, false, true, false],
                [p.retrieveSupported, p.partialRetrieveSupported, p.storeSupported, p.partialStoreSupported])
        assertTrue(plugin('5').partialStoreSupported)
    }

    @Test
    void storeMultipleSendsCompleteAndPartial() {
        def results = [:]
        // Complete .rdlog and partial .state.json both report true; only the partial one's key
        // gains '.part'.
        plugin('6').storeMultiple(request(results, ['.rdlog': true, '.state.json': false], true))
        assertEquals(['.rdlog': true, '.state.json': true], results)
        assertTrue(exists('logs/test/6.log.rdlog'))
        assertTrue(exists('logs/test/6.log.state.json.part'))
    }

    @Test
    void storeMultipleReportsFailures() {
        // The wrong secret fails authentication on every call: the errors interface gets a
        // non-empty message per filetype, and the plain one gets a false result.
        def p = plugin('7', 'wrong')
        def errors = [:], plain = [:]
        p.storeMultiple(request(errors, ['.rdlog': true, '.json': false], true))
        assertTrue(errors.values().every { it instanceof String && it })
        p.storeMultiple(request(plain, ['.rdlog': true], false))
        assertEquals(['.rdlog': false], plain)
    }

    @Test
    void deleteFileOnlyWhenAllowed() {
        put(plugin('8'), '.rdlog', 'final')
        // Without allowDeleteFiles, and with a wrong secret, deletion returns false and the object
        // stays.
        assertFalse(plugin('8', 'wrong').deleteFile('.rdlog'))
        assertTrue(exists('logs/test/8.log.rdlog'))
        assertTrue(plugin('8', SECRET, [allowDeleteFiles: true]).deleteFile('.rdlog'))
        assertFalse(exists('logs/test/8.log.rdlog'))
    }

    // A direct store failure is expected as an exception, not a false return.
    @Test(expected = ExecutionFileStorageException)
    void wrongSecretFails() {
        put(plugin('9', 'wrong'), '.rdlog', 'final')
    }
}
