/*
 * Runs REST calls through one shared RestTemplate over OkHttp. It adds gzip, authorization and
 * device headers to each request, and it lets a response be abandoned when its AsyncTask is
 * cancelled. The overloads that take an AsyncTask keep it in a thread-local for the length of the
 * call, and the Jackson converter's parser factory polls isAsyncTaskCancelled while it decodes
 * JSON on that thread. Credentials and the device identifier live in static fields:
 * setAuthorizationSupplier writes them, and doExecute and putAuthBasicHeader read them. The
 * timeout setters change the shared request factory, so they affect all later calls.
 */
package ch.idinfo.android.lib.rest;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.util.Supplier;

import ch.idinfo.android.lib.sync.SyncUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.Assert;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * GZIP enabled RestTemplate.
 * 
 */
public class GZipRestTemplate extends RestTemplate {

    private static final String TAG = "GZipRestTemplate";

    /**
     * Built eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static final GZipRestTemplate SHARED_INSTANCE = new GZipRestTemplate();
    
    /**
     * Per thread, holds the AsyncTask of the call in progress that passed one. It is cleared when
     * that call returns, so later plain calls on the same thread do not see that task.
     */
    private final ThreadLocal<AsyncTask> mAsyncTasks = new ThreadLocal<>();

    /**
     * Static, so a supplier set once applies to every request; it is called again for each request
     * and may return a fresh value each time.
     */
    private static Supplier<String> sAuthorizationSupplier;
    private static String sDeviceIdentifier;

    private GZipRestTemplate() {
        // The byte array, String and Resource converters come first and the Jackson converter is
        // appended after them, so Jackson is tried last.
        super(ImmutableList.of(new ByteArrayHttpMessageConverter(), new StringHttpMessageConverter(),
                new ResourceHttpMessageConverter()));
        getMessageConverters().add(createJacksonHttpMessageConverter());
        setRequestFactory(createOkHttp3RequestFactory());
    }

    public static GZipRestTemplate getSharedInstance() {
        return SHARED_INSTANCE;
    }

    private HttpMessageConverter<?> createJacksonHttpMessageConverter() {
        final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // Passing this template lets the parsers check for cancellation; the two nulls leave the
        // serializer and deserializer providers at their defaults.
        ObjectMapper objectMapper = new ObjectMapper(new AsyncCancellableJsonFactory(this), null,
                null);
        // Unknown JSON properties are ignored instead of failing the read, dates use the device's
        // default zone, and Joda types can be read and written.
        objectMapper = objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setTimeZone(TimeZone.getDefault())
                .registerModule(new JodaModule());
        converter.setObjectMapper(objectMapper);
        return converter;
    }
    
    private OkHttp3ClientHttpRequestFactory createOkHttp3RequestFactory() {
        OkHttpClient client;
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        client = clientBuilder.build();
        
        return new OkHttp3ClientHttpRequestFactory(client);
    }
    
    @Override
    public OkHttp3ClientHttpRequestFactory getRequestFactory() {
        return (OkHttp3ClientHttpRequestFactory) super.getRequestFactory();
    }

    public void setAuthorizationSupplier(Context context, String login, String password) {
        // The Basic header value is rebuilt from login and password, encoded as UTF-8, each time
        // the supplier is called.
        sAuthorizationSupplier = () -> Credentials.basic(login, password, Util.UTF_8);
        sDeviceIdentifier = SyncUtils.getDeviceIdentifier(context);
    }

    public void setAuthorizationSupplier(Context context, Supplier<String> authorizationSupplier) {
        sAuthorizationSupplier = authorizationSupplier;
        sDeviceIdentifier = SyncUtils.getDeviceIdentifier(context);
    }

    /**
     * Needs an earlier setAuthorizationSupplier call, because the supplier is used here without a
     * null check. The bundle goes under the browser's extra-headers key, so a page opened from the
     * intent carries the same Authorization and Device-Identifier headers as the REST calls.
     */
    public static void putAuthBasicHeader(Intent intent) {
        Bundle headers = new Bundle();
        headers.putString("Authorization", sAuthorizationSupplier.get());
        headers.putString("Device-Identifier", sDeviceIdentifier);
        intent.putExtra("com.android.browser.headers", headers);

    }

    /**
     * Read timeouts are in milliseconds: 5, 30 and 120 seconds. Because the factory is shared,
     * each setting lasts for every later call until another setter runs.
     */
    public void setTimeoutMin() {
        getRequestFactory().setReadTimeout(5_000);
    }

    public void setTimeoutPref() {
        getRequestFactory().setReadTimeout(30_000);
    }

    public void setTimeoutMax() {
        getRequestFactory().setReadTimeout(120_000);
    }
    
    /**
     * Returns false when the current thread has no task registered, so plain calls never look
     * cancelled.
     */
    public boolean isAsyncTaskCancelled() {
        AsyncTask asyncTask = mAsyncTasks.get();
        if (asyncTask == null) {
            return false;
        }
        return asyncTask.isCancelled();
    }

    public <T> T getForObject(AsyncTask<?, ?, ?> asyncTask, URI url, Class<T> responseType) {
        // Set before delegating, so the JSON parser running on this same thread can see the task
        // while it decodes the body.
        mAsyncTasks.set(asyncTask);
        try {
            return getForObject(url, responseType);
        } finally {
            mAsyncTasks.remove();
        }
    }

    public <T> T getForObject(AsyncTask<?, ?, ?> asyncTask, String url, Class<T> responseType, Object... uriVariables) throws RestClientException {
        mAsyncTasks.set(asyncTask);
        try {
            return getForObject(url, responseType, uriVariables);
        } finally {
            mAsyncTasks.remove();
        }
    }

    public <T> T postForObject(AsyncTask<?, ?, ?> asyncTask, String url, Object request, Class<T> responseType, Object... uriVariables) throws RestClientException {
        mAsyncTasks.set(asyncTask);
        try {
            return postForObject(url, request, responseType, uriVariables);
        } finally {
            mAsyncTasks.remove();
        }
    }
    
    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor)
            throws RestClientException {

        // A null url or method fails at once with an IllegalArgumentException, before any request
        // is built.
        Assert.notNull(url, "'url' must not be null");
        Assert.notNull(method, "'method' must not be null");
        ClientHttpResponse response = null;
        try {
            ClientHttpRequest request = createRequest(url, method);
            // These default headers are added before the request callback runs; the callback then
            // adds its own headers and body.
            request.getHeaders().add("Accept-Encoding", "gzip,deflate");
            // Each header is added only when its static value has been set, so without a
            // setAuthorizationSupplier call requests go out without them.
            if (sAuthorizationSupplier != null) {
                request.getHeaders().add("Authorization", sAuthorizationSupplier.get());
            }
            if (sDeviceIdentifier != null) {
                request.getHeaders().add("Device-Identifier", sDeviceIdentifier);
            }
            if (requestCallback != null) {
                requestCallback.doWithRequest(request);
            }

            response = request.execute();
            // Only the error case reaches handleResponseError, where the error handler may throw;
            // a successful status is just logged.
            if (!getErrorHandler().hasError(response)) {
                logResponseStatus(method, url, response);
            } else {
                handleResponseError(method, url, response);
            }
            
            // With no extractor the body is not read and null is returned.
            if (responseExtractor != null) {
                return responseExtractor.extractData(response);
            } else {
                return null;
            }
        } catch (IOException ex) {
            // I/O failures, including any from the error handler, surface as a
            // ResourceAccessException with the original exception as its cause.
            throw new ResourceAccessException("I/O error: " + ex.getMessage(), ex);
        } finally {
            // Runs on success and on any exception, so once a response exists it is closed on
            // every path.
            if (response != null) {
                response.close();
            }
        }
    }

    private void logResponseStatus(HttpMethod method, URI url, ClientHttpResponse response) {
        // Logs only when DEBUG is enabled for TAG; an IOException while reading the status is
        // swallowed, so logging never fails the request.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            try {
                Log.d(TAG,
                        method.name() + " request for \"" + url + "\" resulted in " + response.getStatusCode() + " ("
                                + response.getStatusText() + ")");
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void handleResponseError(HttpMethod method, URI url, ClientHttpResponse response) throws IOException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            try {
                Log.d(TAG,
                        method.name() + " request for \"" + url + "\" resulted in " + response.getStatusCode() + " ("
                                + response.getStatusText() + "); invoking error handler");
            } catch (IOException e) {
                // ignore
            }
        }
        getErrorHandler().handleError(response);
    }
    
}
