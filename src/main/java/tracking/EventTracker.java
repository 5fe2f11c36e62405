package tracking;

/** The tracker type AnalyticsEvents keeps a field of; nothing calls into it. */
public interface EventTracker {
}
