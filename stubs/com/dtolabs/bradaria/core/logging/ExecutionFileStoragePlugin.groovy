// Stand-in for the job-scheduling platform's API (the platform is not here): only the members the plug-in uses.
package com.dtolabs.bradaria.core.logging

interface ExecutionFileStoragePlugin {
    void initialize(Map<String, ? extends Object> context)

    boolean store(String filetype, InputStream stream, long length, Date lastModified)
            throws IOException, ExecutionFileStorageException

    boolean retrieve(String filetype, OutputStream stream) throws IOException, ExecutionFileStorageException

    boolean isAvailable(String filetype) throws ExecutionFileStorageException

    boolean partialStore(String filetype, InputStream stream, long length, Date lastModified)
            throws IOException, ExecutionFileStorageException

    boolean partialRetrieve(String filetype, OutputStream stream) throws IOException, ExecutionFileStorageException

    boolean isPartialAvailable(String filetype) throws ExecutionFileStorageException
}
