// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity host supplies when it loads
// this plug-in. It holds only the members that the plug-in calls and is left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Delivers a message to a method of a game object: here, one line on standard output. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Printing at once on the caller's thread means tests see messages in call order; the real
        // UnityPlayer instead calls the named method on a game object in the running Unity player.
        System.out.println(gameObject + "." + methodName + ": " + message);
    }
}
