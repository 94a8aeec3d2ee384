// Stand-in: the analytics events that Analytics hands to the log.
package unnamed;

public enum AnalyticsEvent {
    Define, Title_Open
}
