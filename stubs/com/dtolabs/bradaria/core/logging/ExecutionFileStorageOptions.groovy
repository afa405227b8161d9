// Stand-in for the job-scheduling platform's API (the platform is not here): only the members the plug-in uses.
package com.dtolabs.bradaria.core.logging

interface ExecutionFileStorageOptions {
    boolean getRetrieveSupported()

    boolean getPartialRetrieveSupported()

    boolean getStoreSupported()

    boolean getPartialStoreSupported()
}
