package com.elralio.smarthome.ui.home.widget;

/**
 * A card of the home page. The card is the item view of WidgetViewHolder; HomeWidgetAdapter calls
 * these as the holder is bound and recycled, so a card can load its data and register for events
 * while it is shown, and let go when it is not.
 */
public interface IHomeWidget {

    /**
     * The card was bound to a position and is about to be shown. It may be called again for the
     * same card.
     */
    void onBindViewHolder();

    /**
     * The card left the screen and its holder is being recycled.
     */
    void onViewRecycled();
}
