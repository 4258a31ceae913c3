/*
 * Holds two public static timestamps that callers can read directly or through static getters.
 */
package io.voodoo.tools;

public class LoadingTimeTracker
{

    public static long startTime;
    /**
     * Starts at -1, while startTime takes Java's default of 0 until something assigns it.
     */
    public static long activityStartTime = -1;

    static public long getStartTimestamp()
    {
        return startTime;
    }

    static public long getActivityStartTimestamp()
    {
        return activityStartTime;
    }

}
