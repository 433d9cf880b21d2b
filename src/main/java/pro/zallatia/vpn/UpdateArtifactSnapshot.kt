/*
 * Pairs an update manifest with an APK file as one value.
 */
package pro.zallatia.vpn

import java.io.File

data class UpdateArtifactSnapshot(val manifest: UpdateManifest, val apk: File)
