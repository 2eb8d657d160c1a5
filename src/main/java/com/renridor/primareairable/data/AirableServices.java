/*
 * Enumerates four streaming services as constants; declaration order fixes their ordinal values.
 */
package com.renridor.primareairable.data;

public enum AirableServices {
    TUNEIN,
    DEEZER,
    TIDAL,
    QOBUZ;
}
