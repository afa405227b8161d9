// Stand-in for the job-scheduling platform's API (the platform is not here): only the members the plug-in uses.
package com.dtolabs.bradaria.core.logging

class ExecutionFileStorageException extends Exception {
    ExecutionFileStorageException(String message, Throwable cause) {
        super(message, cause)
    }
}
