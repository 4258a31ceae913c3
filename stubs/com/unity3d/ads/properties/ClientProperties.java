// Stand-in for the Unity Ads SDK class com.unity3d.ads.properties.ClientProperties: keeps the
// game ID the app started the SDK with.
package com.unity3d.ads.properties;

public final class ClientProperties {

    private static String gameId;

    public static String getGameId() {
        return gameId;
    }

    public static void setGameId(String gameId) {
        ClientProperties.gameId = gameId;
    }
}
