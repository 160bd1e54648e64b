/*
 * Wraps results as JSON and sends them to the Unity object "Plugins" through the OnDataReceive
 * method. Data and errors share that one method, and Unity tells them apart by a "data" or an
 * "error" key. For example, sendData("clip", "hi") sends an object with name "clip" and data "hi".
 */
package com.pelmelin.common;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {
    String object = "Plugins";
    String receiver = "OnDataReceive";

    public void sendData(String name, String data) {
        JSONObject valid = new JSONObject();
        try {
            valid.put("name", name);
            valid.put("data", data);
        } catch (JSONException e) {
            // If a put fails, the partly filled object is still sent.
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(object, receiver, valid.toString());
    }

    public void sendError(String name, String code) {
        // The message defaults to empty, so sendError("x", "c") sends name "x" with an error
        // object holding code "c" and message "".
        sendError(name, code, "");
    }

    public void sendError(String name, String code, String message) {
        JSONObject error = new JSONObject();
        JSONObject valid = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            valid.put("name", name);
            valid.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(object, receiver, valid.toString());
    }
}
