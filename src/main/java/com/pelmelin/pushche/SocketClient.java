/*
 * Sends a user's reply as one text line over a new TCP connection, using an AsyncTask so the
 * networking stays off the calling thread. The server comes from the "prefs" file written by the
 * push Plugin, with built-in defaults when no address was saved.
 */
package com.pelmelin.pushche;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

public final class SocketClient
{
    public static final String HOST = "last_host";
    public static final String PORT = "last_port";

    public static void sendMessage(Context context, String code, String msg)
    {
        Data data = new Data();
        data.Context = context;
        data.Code = code;
        data.Message = msg;
        new AsyncRequest().execute(data);
    }

    // Escapes a value so it stays inside its JSON string and on a single protocol line
    private static String escape(String value)
    {
        if (value == null)
            return null;
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; a"b becomes a\"b, and null passes through, which String.format prints as
        // null.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    static class AsyncRequest extends AsyncTask<Data, Integer, Integer>
    {
        protected Integer doInBackground(Data... datas)
        {
            try
            {
                String host = "";
                int port = 0;
                SharedPreferences sharedPreferences = datas[0].Context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                {
                    host = sharedPreferences.getString(SocketClient.HOST, "203.0.113.10");
                    port = sharedPreferences.getInt(SocketClient.PORT, 12771);
                }

                Socket socket = new Socket(host, port);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                try
                {
                    // For code 7 and msg hi the line is send_user_msg_code{"code":"7", "msg":"hi"}
                    // followed by a newline.
                    writer.write(String.format("send_user_msg_code{\"code\":\"%s\", \"msg\":\"%s\"}\n", escape(datas[0].Code), escape(datas[0].Message)));
                    writer.flush();
                }
                finally
                {
                    socket.close();
                    writer.close();
                }
            }
            catch (IOException ex) { }
            // Connection and write failures are dropped silently above, so the result is always 0.
            return 0;
        }
    }
}
