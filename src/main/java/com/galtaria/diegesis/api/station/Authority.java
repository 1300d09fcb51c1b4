package com.galtaria.diegesis.api.station;

/** Which side owns the logic of a station. */
public enum Authority {
    /** Pure client station: no slot or output may exist in the schema. */
    CLIENT,
    /** The server owns the state. The default. */
    SERVER,
    /** The station is backed by a vanilla container described by a {@link MenuBinding}. */
    MENU
}
