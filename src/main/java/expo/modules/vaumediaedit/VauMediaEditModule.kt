/*
 * Exposes two asynchronous JavaScript functions, trimMedia and concatMedia, which pass their
 * arguments and the app's cache directory to MediaEditor and return whatever it produces.
 */
package expo.modules.vaumediaedit

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VauMediaEditModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("VauMediaEditModule")

        AsyncFunction("trimMedia") { uri: String, startSeconds: Double, endSeconds: Double ->
            MediaEditor.trim(uri, startSeconds, endSeconds, appContext.cacheDirectory)
        }

        AsyncFunction("concatMedia") { uris: List<String> ->
            MediaEditor.concat(uris, appContext.cacheDirectory)
        }
    }
}
