package se.brabevan.ex.plugin.bluetooth.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Sends each message to the named function of the Unity game object.
 */
public class UnityCallback implements PluginCallback {
    private final String gameObject;
    private final String function;

    public UnityCallback(String gameObject, String function) {
        this.gameObject = gameObject;
        this.function = function;
    }

    @Override
    public void call(String message) {
        UnityPlayer.UnitySendMessage(gameObject, function, message);
    }
}
