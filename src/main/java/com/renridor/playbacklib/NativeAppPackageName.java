/*
 * Holds an app-store search URI prefix and the Android package names of several music and radio
 * apps as string constants.
 */
package com.renridor.playbacklib;

public interface NativeAppPackageName {

    String MarketSearchPrefix = "market://search?q=";

    String Spotify = "com.spotify.music";
    String Tidal = "com.aspiro.tidal";
    String Deezer = "deezer.android.app";
    String QQMusic = "com.tencent.qqmusic";

    String TuneIn = "tunein.player";
}
