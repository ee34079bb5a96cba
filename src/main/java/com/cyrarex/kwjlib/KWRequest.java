/*
 * Sends one form-encoded POST to the Klocwork server's review API and gathers its replies as JSON
 * objects. sendRequest builds an HTTP client for the URL's scheme and passes it to handleQuery,
 * which posts the parameters and reads the body line by line. When the status is below 300, each
 * line that parses as a JSON object goes into returnVal, which sendRequest returns. Otherwise, and
 * on I/O or encoding failures, entries go into errorMessage instead.
 */
package com.cyrarex.kwjlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class is used for sending queries to the Klocwork server
 */
public class KWRequest {
    
    private static final Logger logger = Logger.getLogger(KWRequest.class.getName());
    
    /**
     * This is the base server URL. handleQuery appends "/review/api" to it.
     */
    private final String url;
    
    /**
     * Stays null until a response with status below 300 has been handled. Each such response
     * replaces it with a fresh list.
     */
    private ArrayList<JSONObject> returnVal = null;
    
    /**
     * Holds JSON entries with the server's error objects plus a query field, or locally built
     * entries with message, query and code keys. It accumulates across requests.
     */
    protected final ArrayList<JSONObject> errorMessage = new ArrayList<>();
    
    protected KWRequest(String url){
        this.url = url;
    }
    
    /**
     * Returns returnVal, which can be null or an earlier result when this request produced only
     * errors. Callers must check errorMessage to tell failure from an empty result.
     */
    protected ArrayList<JSONObject> sendRequest(List<NameValuePair> params){
        //if the provided url is https then verify the server certificate against the platform's default trust store
        if(url.toLowerCase().startsWith("https")){
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Passing null key and trust managers makes the context use the platform defaults.
                sslContext.init(null, null, new SecureRandom());
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
                try (CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build()) {
                    handleQuery(params, httpclient);
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, ex.getMessage());
                    logger.log(Level.SEVERE, "Check the Klocwork server is running");
                    logger.log(Level.FINE, "----------------------------------------");
                    errorMessage.add(
                        new JSONObject()
                            .put("message", ex.getMessage())
                            .put("query", "IOException")
                            .put("code", 999)
                    );
                }
            } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                // A failure to create the TLS context is only logged. No request is sent and
                // errorMessage gets no entry.
                Logger.getLogger(KWRequest.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else{
            // Any URL not starting with "https", case-insensitive, uses a default client. The
            // try-with-resources closes it after the single query.
            try(CloseableHttpClient httpclient = HttpClients.createDefault()) {
                handleQuery(params, httpclient);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                logger.log(Level.SEVERE, "Check the Klocwork server is running");
                logger.log(Level.FINE, "----------------------------------------");
                errorMessage.add(
                    new JSONObject()
                        .put("message", ex.getMessage())
                        .put("query", "IOException")
                        .put("code", 999)
                );
            }
        }
        return returnVal;
    }
    
    /**
     * The whole line must parse as one JSON object, so arrays, plain text and partial objects are
     * rejected.
     */
    private boolean isJSONObject(String test){
        try{
            new JSONObject(test);
        }catch (JSONException ex){
            //not valid json object
            logger.log(Level.FINE, "Klocwork server response is not valid JSONObject");
            logger.log(Level.FINE, test);
            return false;
        }
        return true;
    }
    
    /**
     * Posts params to the review API and sorts the line-delimited JSON reply into returnVal or
     * errorMessage. It catches its own I/O and encoding failures, so the IOException handlers in
     * sendRequest only see failures to build or close the client.
     */
    private void handleQuery(List<NameValuePair> params, CloseableHttpClient httpclient){
        
        logger.log(Level.FINE, "----------------------------------------");
        logger.log(Level.FINE, "CONNECTION DETAILS");
        logger.log(Level.FINE, "----------------------------------------");
        
        HttpPost httpPost = new HttpPost(url+"/review/api");
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
                logger.log(Level.FINE, response.getStatusLine().toString());
                //not a response within the 200s
                if(response.getStatusLine().getStatusCode() >= 300){
                    BufferedReader bufReader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent())
                    );
                    String line;
                    // This count lets the fallback below tell whether any JSON line was recorded
                    // for this response.
                    int errorsBefore = errorMessage.size();
                    while (( line = bufReader.readLine()) != null) {
                        if(isJSONObject(line)){
                            String query = "";
                            // Rebuilds the sent parameters for diagnosis with the ltoken value
                            // masked. For example, action=search and ltoken=abcdefgh give
                            // "&action=search&ltoken=***defgh".
                            for(NameValuePair param: params){
                                if(param.getName().equals("ltoken")){
                                    query += "&"+param.getName()+"="+sanitizeLtoken(param.getValue());
                                }else{
                                    query += "&"+param.getName()+"="+param.getValue();
                                }
                            }
                            // The server's own object is kept, and any query key it already had is
                            // replaced by the rebuilt parameters.
                            errorMessage.add(new JSONObject(line).put("query", query));
                        }
                    }
                    // A body with no JSON line, such as plain text or an HTML page, still gives one entry.
                    if(errorMessage.size() == errorsBefore){
                        errorMessage.add(
                            new JSONObject()
                                .put("message", response.getStatusLine().toString())
                                .put("query", "HTTP status")
                                .put("code", response.getStatusLine().getStatusCode())
                        );
                    }
                }else{
                    BufferedReader bufReader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent())
                    );
                    String line;
                    // Non-JSON lines in a successful body are skipped, so an empty list means no
                    // line parsed as a JSON object.
                    returnVal = new ArrayList<>();
                    while (( line = bufReader.readLine()) != null) {
                        if(isJSONObject(line)){
                           returnVal.add(new JSONObject(line));
                        }
                    }
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                logger.log(Level.SEVERE, "Check the Klocwork server is running");
                logger.log(Level.FINE, "----------------------------------------");
                errorMessage.add(
                    new JSONObject()
                        .put("message", ex.getMessage())
                        .put("query", "IOException")
                        .put("code", 999)
                );
            }
        } catch (UnsupportedEncodingException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            logger.log(Level.FINE, "----------------------------------------");
            errorMessage.add(
                new JSONObject()
                    .put("message", ex.getMessage())
                    .put("query", "UnsupportedEncodingException")
                    .put("code", 999)
            );
        }
    }
    
    /**
     * Keeps the last five characters and replaces each earlier one with '*'. A token of five
     * characters or fewer comes back unchanged.
     */
    private String sanitizeLtoken(String ltoken){
        String token_sanitized = "";
        char[] token_array = ltoken.toCharArray();
        for(int i = 0; i < token_array.length; i++){
            if (i < token_array.length - 5){
                token_sanitized += '*';
            } else {
                token_sanitized += token_array[i];
            }
        }
        return token_sanitized;
    }
}
