/*
 * Extends a base S3 execution-log storage plugin with partial (checkpoint) logs, multi-file
 * storage and optional deletion. A partial copy goes under the final object's key plus ".part" and
 * carries a user-metadata flag marking it partial. When a final file is stored while a matching
 * partial exists, the partial is deleted, and a failed delete only logs a warning. storeMultiple
 * sends each filetype to store or partialStore depending on whether its file is complete, and
 * reports a result per filetype. The checkpoint property controls partial support,
 * allowDeleteFiles controls deleteFile, and main runs one action from command-line arguments
 * against a fixed test context.
 */
package com.bradaria.rundeckpro.plugins

import com.amazonaws.AmazonClientException
import com.amazonaws.services.s3.model.ObjectMetadata
import com.dtolabs.bradaria.core.logging.ExecutionFileStorageException
import com.dtolabs.bradaria.core.logging.ExecutionFileStorageOptions
import com.dtolabs.bradaria.core.logging.ExecutionMultiFileStorage
import com.dtolabs.bradaria.core.logging.MultiFileStorageRequest
import com.dtolabs.bradaria.core.logging.MultiFileStorageRequestErrors
import com.dtolabs.bradaria.core.logging.StorageFile
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.plugins.descriptions.PluginDescription
import com.dtolabs.bradaria.plugins.descriptions.PluginProperty

import java.util.logging.Level

/**
 * Registers this class under the ExecutionFileStorage plugin service, so the platform can select
 * it as a log storage backend.
 */
@Plugin(name = 'com.bradaria.rundeckpro.amazon-s3', service = 'ExecutionFileStorage')
@PluginDescription(title = 'S3', description = 'Stores log files into an S3 bucket')
class S3LogFileStoragePlugin extends org.bradaria.plugins.S3LogFileStoragePlugin
        implements ExecutionFileStorageOptions, ExecutionMultiFileStorage {

    // Suffix given to metaKey for the user-metadata entry that marks an object as partial;
    // createObjectMetadata writes it with the value "true", and isPartialAvailable expects that
    // value.
    public static final String META_PARTIAL = 'partial'
    /**
     * Allow disabling Checkpoints
     */
    @PluginProperty(
            title = 'Checkpoint',
            description = 'Whether to enable checkpoint logging (Bradaria 2.10+), default: true.',
            defaultValue = 'true'
    )
    // Feeds both partial-support getters; when false, store also skips the lookup for a leftover
    // partial.
    boolean checkpoint = true

    @PluginProperty(
            title = 'Delete files',
            description = 'Whether to delete stored files if the execution is deleted on bradaria. Default: false',
            defaultValue = 'false'
    )
    // When false, deleteFile returns false without sending any request to S3.
    boolean allowDeleteFiles = false

    @Override
    boolean getRetrieveSupported() {
        return true
    }

    @Override
    boolean getPartialRetrieveSupported() {
        // Partial retrieval is advertised only while checkpoint logging is enabled.
        return checkpoint
    }

    @Override
    boolean getStoreSupported() {
        return true
    }

    @Override
    boolean getPartialStoreSupported() {
        return checkpoint
    }

    @Override
    boolean partialStore(final String filetype, final InputStream stream, final long length, final Date lastModified)
            throws IOException, ExecutionFileStorageException {
        // The partial copy goes to the ".part" key with partial-flagged metadata, so it never
        // overwrites the final object.
        storePath(stream, resolvedFilepath(expandedPath, filetype, true), createObjectMetadata(length, lastModified, true))
    }

    @Override
    boolean isPartialAvailable(final String filetype) throws ExecutionFileStorageException {
        // Metadata the ".part" object must carry for isPathAvailable: the current execution id
        // from the context and the partial flag set to "true".
        Map expected = [:]
        expected[metaKey(META_EXECID)] = context.get(META_EXECID)
        expected[metaKey(META_PARTIAL)] = 'true'
        isPathAvailable(resolvedFilepath(expandedPath, filetype, true), expected)
    }

    @Override
    boolean partialRetrieve(final String filetype, final OutputStream stream) throws IOException,
            ExecutionFileStorageException {
        retrievePath(stream, resolvedFilepath(expandedPath, filetype, true))
    }

    @Override
    boolean store(final String filetype, final InputStream stream, final long length, final Date lastModified)
            throws ExecutionFileStorageException {
        // The final file is written first; partial cleanup below happens only after it succeeds.
        boolean result = super.store(filetype, stream, length, lastModified)
        // partialStoreSupported reflects checkpoint, and isPartialAvailable makes a lookup in the
        // bucket, so the lookup happens only when checkpoints are on and the store worked.
        if (result && partialStoreSupported && isPartialAvailable(filetype)) {
            logger.log(
                    Level.FINE,
                    "Final log stored for {0}, will remove existing partial log",
                    [filetype].toArray()
            )
            // A failed partial delete is logged at WARNING and not rethrown, so the successful
            // final store still returns true.
            try {
                removePath(filetype, true)
            } catch (ExecutionFileStorageException e) {
                logger.log(Level.WARNING, e.message, e)
            }
        }
        return result
    }

    @Override
    void storeMultiple(final MultiFileStorageRequest files) throws IOException, ExecutionFileStorageException {
        Set availableFiletypes = files.availableFiletypes
        logger.
                log(
                        Level.FINE,
                        "Storing multiple files to S3 bucket {0} filetypes: {1}",
                        [bucket, availableFiletypes].toArray()
                )
        // Each filetype has its own try block, so a failure on one file is recorded and the loop
        // goes on to the rest.
        for (String filetype : availableFiletypes) {
            StorageFile storageFile = files.getStorageFile(filetype)
            boolean success = false
            try {
                // Complete files go to store, which also clears any partial; incomplete ones go to
                // partialStore and land under the ".part" key.
                if (storageFile.complete) {
                    success = store(filetype, storageFile.inputStream, storageFile.length, storageFile.lastModified)
                } else {
                    success = partialStore(
                            filetype,
                            storageFile.inputStream,
                            storageFile.length,
                            storageFile.lastModified
                    )
                }
                files.storageResultForFiletype(filetype, success)
            } catch (ExecutionFileStorageException e) {
                // Requests that accept error details get the exception message; other requests get
                // the error logged and a plain false result.
                if (files instanceof MultiFileStorageRequestErrors) {
                    files.storageFailureForFiletype(filetype, e.message)
                } else {
                    logger.log(Level.SEVERE, e.message)
                    logger.log(Level.FINE, e.message, e)
                    files.storageResultForFiletype(filetype, false)
                }
            } catch (IOException e) {
                // IOExceptions are reported the same way as storage exceptions.
                if (files instanceof MultiFileStorageRequestErrors) {
                    files.storageFailureForFiletype(filetype, e.message)
                } else {
                    logger.log(Level.SEVERE, e.message)
                    logger.log(Level.FINE, e.message, e)
                    files.storageResultForFiletype(filetype, false)
                }
            }
        }
    }

    @Override
    boolean deleteFile(String filetype) throws IOException, ExecutionFileStorageException{
        if(!allowDeleteFiles){
            return false
        }

        try{ 
            // Uses the key without the ".part" suffix, so only the final object is deleted.
            String filePath  = resolvedFilepath(expandedPath, filetype)
            amazonS3.deleteObject(getBucket(), filePath)
            return true
        } catch (AmazonClientException e) {
            logger.log(Level.SEVERE, e.message, e)
            // S3 client errors are logged with their stack trace and rethrown as a storage
            // exception, which keeps the plugin's declared exception type.
            throw new ExecutionFileStorageException(e.message, e)
        }
    }

    // Deletes the object for the filetype, using the ".part" key when partial is true, and turns
    // S3 client errors into storage exceptions.
    protected void removePath(final String filetype, boolean partial) throws ExecutionFileStorageException {
        String key = resolvedFilepath(expandedPath, filetype, partial)
        logger.
                log(
                        Level.FINE,
                        "Remove content from S3 bucket {0} path {1}",
                        [bucket, key].toArray()
                )
        try {
            amazonS3.deleteObject(getBucket(), key)
        } catch (AmazonClientException e) {
            logger.log(Level.SEVERE, e.message, e)
            throw new ExecutionFileStorageException(e.message, e)
        }
    }

    // Partial objects get the base metadata plus the partial flag set to "true"; for non-partial
    // objects the base metadata is returned unchanged.
    protected ObjectMetadata createObjectMetadata(final long length, final Date lastModified, final boolean partial) {
        if (partial) {
            def metadata = createObjectMetadata(length, lastModified)
            metadata.addUserMetadata(metaKey(META_PARTIAL), Boolean.toString(partial))
            return metadata
        }
        return createObjectMetadata(length, lastModified)
    }

    protected String resolvedFilepath(final String path, final String filetype, final boolean partial) {
        def resolvedFilepath = resolvedFilepath(path, filetype)
        // Adds the suffix only for partial keys; for example, a base key "logs/p/12.log" becomes
        // "logs/p/12.log.part".
        resolvedFilepath + (partial ? ".part" : "")
    }

    // Manual test entry point: args[0] names the action, args[1] the AWS secret key, args[2] the
    // execution id, and args[3] the local file for store and retrieve actions; an unknown action
    // does nothing after initialization.
    public static void main(String... args) throws IOException, ExecutionFileStorageException {
        S3LogFileStoragePlugin s3LogFileStoragePlugin = new S3LogFileStoragePlugin()
        String action = args[0]

        //define context
        Map context = new HashMap()
        context.put(S3LogFileStoragePlugin.META_PROJECT, "test")
        context.put(S3LogFileStoragePlugin.META_EXECID, args[2])
        context.put("name", "test job")
        context.put("group", "test group")
        context.put("id", "testjobid")
        context.put(S3LogFileStoragePlugin.META_USERNAME, "testuser")

        //initialize plugin
        s3LogFileStoragePlugin.setAWSAccessKeyId("YOUR_AWS_ACCESS_KEY_ID")
        s3LogFileStoragePlugin.setAWSSecretKey(args[1])
        s3LogFileStoragePlugin.setBucket("test-bradaria-logs")
        s3LogFileStoragePlugin.setPath('logs/$PROJECT/$ID.log')
        s3LogFileStoragePlugin.setRegion('us-east-1')
        s3LogFileStoragePlugin.setEndpoint('https://localhost')
        s3LogFileStoragePlugin.setCheckpoint(true)

        // Called after every setter, so the credentials, bucket, path template and region above
        // are in place when the context is applied.
        s3LogFileStoragePlugin.initialize(context)

        //perform action
        String filetype = ".rdlog"

        if ("store".equals(action)) {
            File file = new File(args[3])
            // Sends the file's own length and modification time to S3 as the stored object's
            // metadata.
            new FileInputStream(file).withCloseable { s3LogFileStoragePlugin.store(filetype, it, file.length(), new Date(file.lastModified())) }
        } else if ("partialStore".equals(action)) {
            File file = new File(args[3])
            new FileInputStream(file).withCloseable { s3LogFileStoragePlugin.partialStore(filetype, it, file.length(), new Date(file.lastModified())) }
        } else if ("retrieve".equals(action)) {
            new FileOutputStream(new File(args[3])).withCloseable { s3LogFileStoragePlugin.retrieve(filetype, it) }
        } else if ("partialRetrieve".equals(action)) {
            new FileOutputStream(new File(args[3])).withCloseable { s3LogFileStoragePlugin.partialRetrieve(filetype, it) }
        } else if ("available".equals(action)) {
            // Prints whether the final object exists; partialAvailable below checks the ".part"
            // object against the execution id given in args[2].
            System.out.println("available? " + s3LogFileStoragePlugin.isAvailable(filetype))
        } else if ("partialAvailable".equals(action)) {
            System.out.println("partialAvailable? " + s3LogFileStoragePlugin.isPartialAvailable(filetype))
        }
    }
}
