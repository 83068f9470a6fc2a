/*
 * Sends error reports to Honeybadger with a user comment and the logged-in user's email attached.
 * reportError skips classes excluded by the configuration, builds one Notice, and then for each
 * attempt serializes it with a customized Gson, adds a "request.context" object, and posts it to
 * the configured URL with the API key. Any status other than 201 leads to another attempt. It
 * returns a result holding the id parsed from the response body, or null when the class is
 * excluded, an IOException occurs or the attempts run out.
 */
package com.oe.common.framework;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.oe.common.model.LoginContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import io.honeybadger.reporter.HoneybadgerReporter;
import io.honeybadger.reporter.NoticeReportResult;
import io.honeybadger.reporter.config.ConfigContext;
import io.honeybadger.reporter.dto.Notice;
import io.honeybadger.reporter.dto.NoticeDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncaughtExceptionReporter extends HoneybadgerReporter {

    private static final Logger log = LoggerFactory.getLogger(UncaughtExceptionReporter.class);

    /**
     * This Gson leaves out the fields chosen by HoneybadgerExclusionStrategy and renames one field
     * through the naming rule below.
     */
    private final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new HoneybadgerExclusionStrategy())
            .setFieldNamingStrategy((f) -> {
                // A field named className declared in NoticeDetails, or in a class that
                // NoticeDetails extends, is written to the JSON as "class". Every other field
                // keeps its Java name.
                if (f.getDeclaringClass().isAssignableFrom(NoticeDetails.class) && f.getName().equals("className")) {
                    return "class";
                }
                return f.getName();
            }).create();

    public UncaughtExceptionReporter(ConfigContext config) {
        super(config);
    }

    public NoticeReportResult reportError(Throwable error, String userComment) {
        //Ignore the error if the class is ignored through configuration.
        String errorClassName = error.getClass().getName();
        // An excluded class returns null without sending anything.
        if (errorClassName != null && getConfig().getExcludedClasses().contains(errorClassName))
            return null;

        // The Notice is built once, and each attempt serializes it again.
        Notice notice = new Notice(getConfig()).setError(new NoticeDetails(getConfig(), error));

        int retries = 0;
        do {
            try {
                JsonObject json = gson.toJsonTree(notice).getAsJsonObject();
                final JsonObject ctx = new JsonObject();
                ctx.addProperty("user_text", userComment);
                // The email is read from the current login context at send time.
                ctx.addProperty("user_email", LoginContext.inst().getAuthUser().getUser().getEmail());

                final JsonObject request = new JsonObject();
                request.add("context", ctx);

                // The user's text and email end up at "request.context" in the posted JSON.
                json.add("request", request);

                HttpResponse response = sendToHoneybadger(json.toString()).returnResponse();

                //If the status was anything but what Honeybadger expected, try again.
                int responseCode = response.getStatusLine().getStatusCode();
                // Trace: retries starts at 0. Each non-201 response logs and then raises retries,
                // and continue jumps to the while check. After three non-201 responses retries is
                // 3, the loop exits and the method returns null.
                if (responseCode != 201) {
                    log.error("Honeybadger did not respond with the correct code. Response was [{}]. Retries={}",
                            responseCode, retries++);
                    continue;
                }

                log.debug("Honeybadger logged error correctly: [{}]", error.getMessage());
                // The id may be null when the response body has no "id" key.
                UUID id = parseErrorId(response, gson);
                return new NoticeReportResult(id, notice, error);

            } catch (IOException e) {
                String msg = String.format("There was an error when trying to send the error to Honeybadger. Retries=%d", retries);
                log.error(msg, e);
                log.error("Original Error", error);
                return null;
            }
        } while (retries < 3);

        return null;
    }

    protected Response sendToHoneybadger(String jsonError) throws IOException {
        // The endpoint is the configured base URL followed by "/v1/notices".
        URI honeybadgerUrl = URI.create(String.format("%s/%s", getConfig().getHoneybadgerUrl(), "v1/notices"));
        Request request = buildRequest(honeybadgerUrl, jsonError);
        return request.execute();
    }

    private Request buildRequest(URI honeybadgerUrl, String jsonError) {
        return Request.Post(honeybadgerUrl)
                .addHeader("X-API-Key", getConfig().getApiKey())
                .addHeader("Accept", "application/json")
                .version(HttpVersion.HTTP_1_1)
                .bodyString(jsonError, ContentType.APPLICATION_JSON);
    }

    /**
     * Parse the response coming from a Honeybadger log request and convert it to an {@link UUID}
     */
    private UUID parseErrorId(HttpResponse response, Gson gson) throws IOException {
        // try-with-resources closes the reader and the entity stream even if parsing throws.
        try (InputStream in = response.getEntity().getContent();
             Reader reader = new InputStreamReader(in)) {

            // The body is read into a raw map, and the "id" value is cast to String before it is
            // parsed as a UUID.
            HashMap map = gson.fromJson(reader, HashMap.class);
            if (map.containsKey("id"))
                return UUID.fromString((String) map.get("id"));
        }
        return null;
    }

    public static class HoneybadgerExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Any field named "excludedValues" is left out of the JSON.
            return f.getName().equals("excludedValues");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Fields whose type passes this test are left out. The test matches ConfigContext and
            // every type it can be assigned to.
            return clazz.isAssignableFrom(ConfigContext.class);
        }
    }
}
