// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: the plug-ins reach the
// game through UnitySendMessage. It prints each message and keeps them in order for a test to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Unity hands this to a game object; this stub only prints and records.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.printf("UnitySendMessage(%s, %s, %s)%n", gameObject, method, message);
        messages.add(new String[] {gameObject, method, message});
    }
}
