package com.galtaria.diegesis.api.client;

/** Why a presentation's menu attempt found no menu. */
public enum MenuRefusal {
    /** No menu opened before the presentation gave up. */
    TIMEOUT,

    /** Another container opened instead. */
    OTHER_MENU,

    /** The server closed the menu. */
    CLOSED_BY_SERVER,
}
