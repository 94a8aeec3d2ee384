package unnamed;

/** Stand-in: the categories of the analytics events that Analytics hands to the log. */
public enum AnalyticsCategory {
    Screen_ReaderSettings, Settings_OptOut
}
