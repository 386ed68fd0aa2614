/*
 * Stand-in for the vendor OSense event filter com.oplus.osense.eventinfo.EventConfig, which no
 * registry serves: the set of event types a callback wants.
 */
package com.oplus.osense.eventinfo;

import java.util.HashSet;
import java.util.Set;

public class EventConfig {

    private final Set<Integer> eventSet;

    public EventConfig(Set<Integer> eventSet) {
        this.eventSet = eventSet == null ? new HashSet<>() : new HashSet<>(eventSet);
    }

    public Set<Integer> getEventSet() {
        return eventSet;
    }

    @Override
    public String toString() {
        return "EventConfig" + eventSet;
    }
}
