/*
 * Builds Jackson parsers that check, before each token, whether the AsyncTask registered on the
 * current thread with the given GZipRestTemplate has been cancelled, and if so stop with a
 * CancellationException. Parsers created from streams, readers and char arrays are wrapped in this
 * delegate. GZipRestTemplate builds its ObjectMapper on this factory, so its JSON response bodies
 * can be abandoned partway through decoding.
 */
package ch.idinfo.android.lib.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.util.JsonParserDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.CancellationException;

public class AsyncCancellableJsonFactory extends JsonFactory {
    /**
     * Consulted on every token; because the template looks tasks up per thread, a cancellation is
     * seen only when parsing runs on the thread that started the call.
     */
    private final GZipRestTemplate mRestTemplate;
    
    public AsyncCancellableJsonFactory(GZipRestTemplate restTemplate) {
        mRestTemplate = restTemplate;
    }

    @Override
    protected JsonParser _createParser(InputStream in, IOContext ctxt) throws IOException {
        JsonParser parser = super._createParser(in, ctxt);
        parser = new AsyncCancellableJsonParser(parser);
        return parser;
    }
    
    @Override
    protected JsonParser _createParser(Reader r, IOContext ctxt) throws IOException {
        JsonParser parser = super._createParser(r, ctxt);
        parser = new AsyncCancellableJsonParser(parser);
        return parser;
    }
    
    @Override
    protected JsonParser _createParser(char[] data, int offset, int len, IOContext ctxt, boolean recyclable) throws IOException {
        JsonParser parser = super._createParser(data, offset, len, ctxt, recyclable);
        parser = new AsyncCancellableJsonParser(parser);
        return parser;
    }
    
    @Override
    protected JsonParser _createParser(byte[] data, int offset, int len, IOContext ctxt) throws IOException {
        JsonParser parser = super._createParser(data, offset, len, ctxt);
        return parser;
    }
    
    private class AsyncCancellableJsonParser extends JsonParserDelegate {
        
        public AsyncCancellableJsonParser(JsonParser d) {
            super(d);
        }
        
        /**
         * The check runs before each read, so a cancelled task stops parsing at the next token
         * instead of after the whole body has been decoded.
         */
        @Override
        public JsonToken nextToken() throws IOException {
            if (mRestTemplate.isAsyncTaskCancelled()) {
                throw new CancellationException();
            }
            
            return super.nextToken();
        }
        
    }
    
}
