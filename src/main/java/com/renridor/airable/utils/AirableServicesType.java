/*
 * Lists four service kinds; ordinals follow declaration order.
 */
package com.renridor.airable.utils;

public enum AirableServicesType {

    TUNEIN,
    DEEZER,
    TIDAL,
    QOBUZ,
}
