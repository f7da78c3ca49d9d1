/*
 * Exposes two asynchronous JavaScript functions, trimMedia and concatMedia, which pass their
 * arguments (trimMedia's seconds as milliseconds) and the app's cache directory to MediaEditor and
 * return whatever it produces.
 */
package expo.modules.vaumediaedit

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VauMediaEditModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("VauMediaEditModule")

        AsyncFunction("trimMedia") { uri: String, startSeconds: Double, endSeconds: Double ->
            // JS passes seconds; MediaEditor.trim takes milliseconds.
            MediaEditor.trim(uri, startSeconds * 1000, endSeconds * 1000, appContext.cacheDirectory)
        }

        AsyncFunction("concatMedia") { uris: List<String> ->
            MediaEditor.concat(uris, appContext.cacheDirectory)
        }
    }
}
