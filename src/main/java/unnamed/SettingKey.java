package unnamed;

/** The reader settings, by the names that their changes are reported under. */
public enum SettingKey {
    /**
     * Renaming a constant changes the name its changes are reported under.
     */
    Animation, Brightness, ColorScheme, Columns, DefaultLayout, FontSize, FontStyle, FullscreenMode,
    LineSpacing, Margins, Orientation, ScreenTimeout, VolumeKeys
}
