/*
 * Holds the stored theme mode and the previewed mode. create normalises both, and select
 * normalises the new preview, so any value other than light or dark becomes system. changed
 * reports whether saving would alter the stored mode.
 */
package pro.zallatia.vpn

data class SettingsThemeDraft(
    val persistedMode: String,
    val previewMode: String = persistedMode,
) {
    fun select(mode: String): SettingsThemeDraft =
        copy(previewMode = normalizeThemeMode(mode))

    val changed: Boolean
        get() = persistedMode != previewMode

    companion object {
        fun create(
            persistedMode: String,
            restoredPreviewMode: String? = null,
        ): SettingsThemeDraft {
            val persisted = normalizeThemeMode(persistedMode)
            val preview = normalizeThemeMode(restoredPreviewMode ?: persisted)
            return SettingsThemeDraft(persisted, preview)
        }

        private fun normalizeThemeMode(mode: String): String {
            return if (mode == AppSettings.THEME_LIGHT || mode == AppSettings.THEME_DARK) mode else AppSettings.THEME_SYSTEM
        }
    }
}
