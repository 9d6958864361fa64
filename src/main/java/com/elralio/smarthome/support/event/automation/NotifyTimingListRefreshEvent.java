package com.elralio.smarthome.support.event.automation;

/**
 * Asks the list page to load its list again.
 */
public class NotifyTimingListRefreshEvent {
}
