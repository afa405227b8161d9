// Stand-in for the job-scheduling platform's API (the platform is not here): only the members the plug-in uses.
package com.dtolabs.bradaria.core.logging

interface MultiFileStorageRequest {
    Set<String> getAvailableFiletypes()

    StorageFile getStorageFile(String filetype)

    void storageResultForFiletype(String filetype, boolean success)
}
