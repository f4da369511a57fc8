package net.vallara.ads.common.util2;

/**
 * Data that comes with an event; the events in use carry none.
 */
public class EventData {
}
