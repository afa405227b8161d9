// Example standing in for the platform's part (the platform is not here): loads the plug-in, sets
// its properties and calls storeMultiple and deleteFile as the platform would.
// Args: secret execid [name=value ...] [filetype=file[:partial] ...] [delete]
package example

import com.bradaria.rundeckpro.plugins.S3LogFileStoragePlugin
import com.dtolabs.bradaria.core.logging.MultiFileStorageRequestErrors
import com.dtolabs.bradaria.core.logging.StorageFile
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.plugins.descriptions.PluginDescription
import com.dtolabs.bradaria.plugins.descriptions.PluginProperty

def type = S3LogFileStoragePlugin
println "service=${type.getAnnotation(Plugin).service()} name=${type.getAnnotation(Plugin).name()} " +
        "title=${type.getAnnotation(PluginDescription).title()}"
Map named = args.drop(2).findAll { it.contains('=') }.collectEntries { it.split('=', 2) as List }
def plugin = type.newInstance()
type.declaredFields.findAll { it.getAnnotation(PluginProperty) }.each {
    String value = named.remove(it.name) ?: it.getAnnotation(PluginProperty).defaultValue()
    plugin[it.name] = it.type == boolean ? value.toBoolean() : value
}
plugin.with {
    AWSAccessKeyId = 'YOUR_AWS_ACCESS_KEY_ID'; AWSSecretKey = args[0]; bucket = 'test-bradaria-logs'
    path = 'logs/$PROJECT/$ID.log'; region = 'us-east-1'; endpoint = 'https://localhost'
    initialize([project: 'test', execid: args[1], username: 'testuser'])
}
println "retrieve=$plugin.retrieveSupported partialRetrieve=$plugin.partialRetrieveSupported " +
        "store=$plugin.storeSupported partialStore=$plugin.partialStoreSupported"
Map files = named.collectEntries { ft, spec ->
    File file = new File(spec - ':partial')
    [ft, [isComplete: { !spec.endsWith(':partial') }, getInputStream: { new FileInputStream(file) },
          getLength: { file.length() }, getLastModified: { new Date(file.lastModified()) }] as StorageFile]
}
plugin.storeMultiple([getAvailableFiletypes    : { files.keySet() },
                      getStorageFile           : { String ft -> files[ft] },
                      storageResultForFiletype : { String ft, boolean ok -> println "$ft stored: $ok" },
                      storageFailureForFiletype: { String ft, String msg -> println "$ft failed: $msg" }]
        as MultiFileStorageRequestErrors)
if (args.contains('delete')) {
    files.keySet().each { println "$it deleted: ${plugin.deleteFile(it)}" }
}
