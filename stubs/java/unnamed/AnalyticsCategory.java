// Stand-in: the categories of the analytics events that Analytics hands to the log.
package unnamed;

public enum AnalyticsCategory {
    Screen_ReaderSettings, Settings_OptOut
}
