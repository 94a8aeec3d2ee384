package unnamed;

/** Stand-in: the analytics events that Analytics hands to the log. */
public enum AnalyticsEvent {
    Define, Title_Open
}
