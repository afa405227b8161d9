// Stand-in for the job-scheduling platform's API (the platform is not here): only the members the plug-in uses.
package com.dtolabs.bradaria.core.logging

interface ExecutionMultiFileStorage {
    void storeMultiple(MultiFileStorageRequest files) throws IOException, ExecutionFileStorageException

    boolean deleteFile(String filetype) throws IOException, ExecutionFileStorageException
}
