package com.calteto.mb04d72628;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the station API: each resource is a JSON object under the API base URL setting.
 */
public class APIManager {

    /** Returns the named resource ("NowPlaying", "History"), or null if it can't be had. */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
