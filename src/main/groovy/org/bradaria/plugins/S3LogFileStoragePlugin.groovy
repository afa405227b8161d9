/*
 * Base S3 execution-log storage plugin: stores, retrieves and checks one object per filetype under
 * a key built from the path template, with the execution's id, project and username as user
 * metadata. S3 client errors become storage exceptions.
 */
package org.bradaria.plugins

import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.s3.model.ObjectMetadata
import com.dtolabs.bradaria.core.logging.ExecutionFileStorageException
import com.dtolabs.bradaria.core.logging.ExecutionFileStoragePlugin
import com.dtolabs.bradaria.plugins.descriptions.PluginProperty

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Abstract; initialize must run before store, retrieve or isAvailable, since it sets the context,
 * the key prefix and the client that all of them read.
 */
abstract class S3LogFileStoragePlugin implements ExecutionFileStoragePlugin {
    /**
     * Each name is both a key read from the initialize context and, once metaKey adds its prefix,
     * a user-metadata name on every stored object.
     */
    public static final String META_EXECID = 'execid'
    public static final String META_PROJECT = 'project'
    public static final String META_USERNAME = 'username'

    protected static final Logger logger = Logger.getLogger(S3LogFileStoragePlugin.name)

    @PluginProperty(title = 'AWS Access Key', description = 'AWS access key id')
    String AWSAccessKeyId

    @PluginProperty(title = 'AWS Secret Key', description = 'AWS secret key')
    String AWSSecretKey

    @PluginProperty(title = 'Bucket name', description = 'Bucket to store files in')
    String bucket

    @PluginProperty(title = 'Path', description = 'Object key template, with $PROJECT and $ID expanded')
    String path

    @PluginProperty(title = 'Region', description = 'AWS region')
    String region

    @PluginProperty(title = 'Endpoint', description = 'S3 endpoint, for S3-compatible servers')
    String endpoint

    protected Map context
    /**
     * Key prefix without the filetype: path 'logs/$PROJECT/$ID.log' with project test and execid 1
     * gives 'logs/test/1.log'.
     */
    protected String expandedPath
    protected AmazonS3 amazonS3

    @Override
    void initialize(Map context) {
        this.context = context
        // String.valueOf turns a missing context entry into the text 'null' in the key instead of
        // failing; replace is literal, so '$' needs no escaping.
        expandedPath = path.replace('$PROJECT', String.valueOf(context.get(META_PROJECT)))
                .replace('$ID', String.valueOf(context.get(META_EXECID)))
        def builder = AmazonS3ClientBuilder.standard().withCredentials(
                new AWSStaticCredentialsProvider(new BasicAWSCredentials(AWSAccessKeyId, AWSSecretKey)))
        // With an endpoint set, the region is used only to sign requests, and path-style access
        // puts the bucket in the URL path rather than in the host name.
        if (endpoint) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
                    .withPathStyleAccessEnabled(true)
        } else {
            builder.withRegion(region)
        }
        amazonS3 = builder.build()
    }

    protected String metaKey(String name) {
        'bradaria-' + name
    }

    /**
     * Adds exactly one dot, so '.rdlog' and 'rdlog' both give 'logs/test/1.log.rdlog'.
     */
    protected String resolvedFilepath(String path, String filetype) {
        path + '.' + (filetype.startsWith('.') ? filetype.substring(1) : filetype)
    }

    protected ObjectMetadata createObjectMetadata(long length, Date lastModified) {
        ObjectMetadata metadata = new ObjectMetadata()
        // A known length lets the SDK stream the upload instead of buffering the whole stream in
        // memory to measure it.
        metadata.contentLength = length
        metadata.lastModified = lastModified
        // Keys become e.g. 'bradaria-execid'; values pass through String.valueOf, so a missing
        // context entry is stored as 'null'.
        [META_EXECID, META_PROJECT, META_USERNAME].each {
            metadata.addUserMetadata(metaKey(it), String.valueOf(context.get(it)))
        }
        metadata
    }

    protected boolean storePath(InputStream stream, String key, ObjectMetadata metadata)
            throws ExecutionFileStorageException {
        logger.log(Level.FINE, 'Store content to S3 bucket {0} path {1}', [bucket, key].toArray())
        // Returns true or throws: AmazonServiceException is a subclass of AmazonClientException,
        // so every SDK error surfaces as ExecutionFileStorageException with its cause kept.
        try {
            amazonS3.putObject(bucket, key, stream, metadata)
            true
        } catch (AmazonClientException e) {
            throw new ExecutionFileStorageException(e.message, e)
        }
    }

    protected boolean retrievePath(OutputStream stream, String key) throws IOException, ExecutionFileStorageException {
        try {
            // withCloseable closes the S3 content stream after the copy, even when the copy fails,
            // which releases its connection.
            amazonS3.getObject(bucket, key).objectContent.withCloseable { stream << it }
            true
        } catch (AmazonClientException e) {
            throw new ExecutionFileStorageException(e.message, e)
        }
    }

    /**
     * True when the object exists and every expected value, as a string, equals the user metadata
     * under the same key, so keys must be full names such as metaKey('execid'); an empty map
     * accepts any existing object.
     */
    protected boolean isPathAvailable(String key, Map expected) throws ExecutionFileStorageException {
        try {
            Map userMetadata = amazonS3.getObjectMetadata(bucket, key).userMetadata
            expected.every { k, v -> userMetadata.get(k) == String.valueOf(v) }
        } catch (AmazonServiceException e) {
            // A missing object answers false; other service errors, such as denied access, are
            // raised.
            if (e.statusCode == 404) {
                return false
            }
            throw new ExecutionFileStorageException(e.message, e)
        } catch (AmazonClientException e) {
            throw new ExecutionFileStorageException(e.message, e)
        }
    }

    @Override
    boolean store(String filetype, InputStream stream, long length, Date lastModified)
            throws IOException, ExecutionFileStorageException {
        // Same filetype means same key, so a second store overwrites the first object.
        storePath(stream, resolvedFilepath(expandedPath, filetype), createObjectMetadata(length, lastModified))
    }

    @Override
    boolean retrieve(String filetype, OutputStream stream) throws IOException, ExecutionFileStorageException {
        retrievePath(stream, resolvedFilepath(expandedPath, filetype))
    }

    @Override
    boolean isAvailable(String filetype) throws ExecutionFileStorageException {
        isPathAvailable(resolvedFilepath(expandedPath, filetype), [:])
    }
}
