package net.vallara.ads.common.util;

/**
 * Data that comes with an event; the events in use carry none.
 */
public class EventData {
}
