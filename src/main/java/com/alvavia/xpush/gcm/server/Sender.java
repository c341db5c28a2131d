package com.alvavia.xpush.gcm.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Sends messages to the GCM/FCM HTTP endpoint ({@value #GCM_SEND_ENDPOINT}) as JSON.
 */
public class Sender {

    public static final String GCM_SEND_ENDPOINT = "https://fcm.googleapis.com/fcm/send";

    private final String key;

    /**
     * @param key API key obtained through the Google API Console.
     */
    public Sender(String key) {
        if (key == null) {
            throw new IllegalArgumentException("API key cannot be null");
        }
        this.key = key;
    }

    /**
     * Sends a message without retrying in case of service unavailability.
     *
     * @return result of the post, with one {@link Result} per registration id, in the same order.
     * @throws IllegalArgumentException if registrationIds is empty.
     * @throws InvalidRequestException if GCM didn't answer with a 200 status.
     * @throws IOException if the message could not be posted or the response could not be read.
     */
    @SuppressWarnings("unchecked")
    public MulticastResult sendNoRetry(Message message, List<String> registrationIds) throws IOException {
        if (registrationIds == null || registrationIds.isEmpty()) {
            throw new IllegalArgumentException("registrationIds cannot be empty");
        }
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        if (message.getPriority() != null) {
            request.put("priority", message.getPriority().name().toLowerCase(Locale.ENGLISH));
        }
        request.put("registration_ids", registrationIds);
        if (!message.getData().isEmpty()) {
            request.put("data", message.getData());
        }
        ObjectMapper mapper = new ObjectMapper();
        byte[] body = mapper.writeValueAsString(request).getBytes("UTF-8");

        HttpURLConnection conn = getConnection(GCM_SEND_ENDPOINT);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "key=" + key);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }

        int status = conn.getResponseCode();
        if (status != 200) {
            String description = null;
            try {
                description = read(conn.getErrorStream());
            } catch (IOException e) {
                // the status code alone is reported
            }
            throw new InvalidRequestException(status, description);
        }
        String responseBody = read(conn.getInputStream());
        try {
            Map<String, Object> response = mapper.readValue(responseBody, Map.class);
            List<Result> results = new ArrayList<Result>();
            List<Map<String, Object>> jsonResults = (List<Map<String, Object>>) response.get("results");
            if (jsonResults != null) {
                for (Map<String, Object> jsonResult : jsonResults) {
                    results.add(new Result((String) jsonResult.get("message_id"),
                            (String) jsonResult.get("registration_id"), (String) jsonResult.get("error")));
                }
            }
            return new MulticastResult(((Number) response.get("multicast_id")).longValue(),
                    ((Number) response.get("success")).intValue(), ((Number) response.get("failure")).intValue(),
                    ((Number) response.get("canonical_ids")).intValue(), results);
        } catch (RuntimeException e) {
            throw new IOException("Invalid response from GCM: " + responseBody, e);
        }
    }

    /**
     * Gets an {@link HttpURLConnection} given an URL.
     */
    protected HttpURLConnection getConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
