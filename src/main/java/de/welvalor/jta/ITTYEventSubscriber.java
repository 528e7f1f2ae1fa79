package de.welvalor.jta;

/**
 * Receives the notifications a CLI session delivers.
 */
public interface ITTYEventSubscriber {
    /**
     * Called for each event text received.
     * 
     * @param event The event text
     */
    void eventReceived(String event);
}
