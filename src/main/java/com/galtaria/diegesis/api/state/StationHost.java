/*
 * Gives access to the StationState an object holds.
 */
package com.galtaria.diegesis.api.state;

/** Something that holds a station's {@link StationState}. */
public interface StationHost {

    StationState stationState();
}
