/*
 * Runs one HTTP request and reports its progress to an Android Handler. The caller builds the
 * instance with a Handler and then calls get, post, put, delete or bitmap, which record the
 * method, URL and body and push the instance to HTTPConnectionManager. run sends DID_START and
 * executes the request with the AndroidHttpClient made in the constructor. It then posts
 * DID_SUCCEED with the body as text lines or a Bitmap, or DID_ERROR with the exception. Finally it
 * tells the manager it is done and closes the client.
 */
package com.obrinex.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Represents a HTTPConnection
 *
 */
public class HttpConnection implements Runnable 
{
    /**
     * Message what codes for the handler; obj is empty for DID_START, the exception or "" for
     * DID_ERROR, and a String[] or Bitmap for DID_SUCCEED.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    
    /**
     * Order matters: run sends every code below BITMAP through processEntity.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int BITMAP = 4;

    
    private String url;
    private int method;
    private Handler handler;
    private String data;
    /**
     * Only the POST branch of run reads these two flags; the other methods ignore them.
     */
    private boolean isCompressed = false;
    private boolean isSecured = false;
    private AndroidHttpClient httpClient;
    
    public HttpConnection( Handler _handler, Context mContext)
    {
        this.handler = _handler;                       
        // The argument becomes the User-Agent header.
        httpClient = AndroidHttpClient.newInstance("Android Client");
         
        // Disabling Expect: 100-continue lets a body go out with its headers instead of waiting
        // for an interim reply; the socket read timeout below is 25000 ms, i.e. 25 s.
        httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        //Set the socket timeout.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
        // Turns off Nagle's algorithm so small writes are sent at once.
        HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);
    }
    
    /**
     * Records the request and pushes this instance to the manager; it does not execute anything
     * itself. data is the body for POST and PUT and null for the others.
     */
    public void create( int method, String url, String data, boolean isComp, boolean isSecured)
    {
        this.method = method;
        this.url = url;
        this.data = data;
        isCompressed = isComp;
        this.isSecured = isSecured;
        HTTPConnectionManager.getInstance().push(this);
        
    }
    /**
     * Sets up this connection for an HTTP GET and pushes it into
     * the HTTP connection manager.
     * @param url - url
     */    
    public void get(String url, boolean isCompressed, boolean isSecured) 
    {
    	create(GET, url, null, isCompressed, isSecured);
    }
    
    /**
     * Sets up this connection for an HTTP POST and pushes it into
     * the HTTP connection manager.
     * @param url - url
     * @param data
     */
    public void post(String url, String data, boolean isCompressed, boolean isSecured) 
    {       
    	create(POST, url, data, isCompressed, isSecured);
    }
    
    /**
     * Sets up this connection for an HTTP PUT and pushes it into
     * the HTTP connection manager.
     * @param url
     * @param data
     */
    public void put(String url, String data, boolean isCompressed, boolean isSecured) 
    {
    	create(PUT, url, data, isCompressed, isSecured); 
    }
    
    /**
     * Sets up this connection for an HTTP DELETE and pushes it into
     * the HTTP connection manager.
     */
    public void delete(String url, boolean isCompressed, boolean isSecured) 
    { 
    	create(DELETE, url, null, isCompressed, isSecured);

    }
    
    /**
     * Fetches with GET but decodes the body into a Bitmap instead of text lines.
     */
    public void bitmap(String url, boolean isCompressed, boolean isSecured)
    {
        create(BITMAP, url, null, isCompressed, isSecured);
    }
    
    public void run() 
    {
        // DID_START goes out before any network call, so the handler receives it even when the
        // request then fails.
        handler.sendMessage(Message.obtain(handler, DID_START));
        try 
        {
            
            HttpResponse response = null;
            // An unknown method code matches no case and leaves response null.
            switch(method)
            {
            case GET:
                response = httpClient.execute(new HttpGet(this.url));                                                      
            break;
                        
            case POST: {
                StringEntity tmp = null;
                byte []compressed_data = null;
                Logger.info("Post url: "+url);
                HttpPost httpPost = new HttpPost(this.url);
                
                // This form-encoded UTF-8 content type is set even when the body is sent gzipped.
                httpPost.setHeader("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept-Charset", "UTF-8");
                
                httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                
                Logger.info("Post 1");
                if (isCompressed)
                {
                	// Asks the server to gzip its reply; processEntity unpacks it through
                	// getUngzippedContent.
                	httpPost.setHeader("accept-encoding", "gzip");
                	
                	try
                	{
                		Logger.info("Post 2");
                		compressed_data = NetworkInterface.compress(this.data);
                		
                	}
                	catch(IOException e)
                	{	
                		Logger.info("Post 3");
                		e.printStackTrace();
                	}
                	
                	try
                	{
                		Logger.info("Post 4");
                		tmp = new StringEntity(this.data, HTTP.UTF_8);
                		
                		         		 
                	}
                	catch(UnsupportedEncodingException e)
                	{
                		Logger.info("Post 5");
                		e.printStackTrace();
                	}
                	
                	
                }                
                else
                {
                	try
                	{
                		Logger.info("Post 6");
                		tmp = new StringEntity(this.data, HTTP.UTF_8);       
                		          		
                	}
                	catch(UnsupportedEncodingException e)
                	{
                		Logger.info("Post 7");
                		Logger.error("HttpUtils : UnsupportedEncodingException : "+e);
                	}
                }
                            
                
                if (compressed_data != null)
                {
                	// The gzipped body goes out as such; the plain one stays for a failed compress.
                	ByteArrayEntity gzipped = new ByteArrayEntity(compressed_data);
                	// Tells the server that the request body itself is gzip-compressed.
                	gzipped.setContentEncoding("gzip");
                	httpPost.setEntity(gzipped);
                }
                else
                	httpPost.setEntity(tmp);
                
                // When isSecured is true nothing is sent and response stays null; the getEntity
                // call below then throws NullPointerException, which the catch turns into
                // DID_ERROR.
                if(!isSecured)
                {
                	Logger.info("Post 9");
                	response = httpClient.execute(httpPost);
                }
                else
                {
                	Logger.info("Post 10");
                }
                
                Logger.info("Post 11");
            }
            break;
                            
            case PUT: 
                HttpPut httpPut = new HttpPut(this.url);
                // Unlike POST, this sets no charset or content type, so StringEntity's default
                // charset (ISO-8859-1) applies; a null body makes StringEntity throw, which ends
                // in DID_ERROR.
                httpPut.setEntity(new StringEntity(this.data));
                response = httpClient.execute(httpPut);
            break;
                            
            case DELETE: 
                response = httpClient.execute(new HttpDelete(this.url));
            break;
            
            case BITMAP:
                response = httpClient.execute(new HttpGet(this.url));
                // Sends DID_SUCCEED from inside the switch; the check below keeps this response
                // out of processEntity.
                this.processBitmapEntity(response.getEntity());
                break;
            
            default:
            }
            
            // Codes 0 to 3 go to processEntity, 4 was handled above, and any code above 4 sends
            // nothing after DID_START.
            if(method < BITMAP) {              
                this.processEntity(response.getEntity());                
            }
        }
        catch(Exception e)
        {
        	Logger.debug("HTTPConnectionException\n");
        	e.printStackTrace();
        	
            // The caught exception itself becomes the message obj.
            handler.sendMessage(Message.obtain(handler, DID_ERROR,e));
        }
        
        // Runs after success and after a caught exception alike; once the client is closed, a
        // second run on this instance would use a closed client.
        HTTPConnectionManager.getInstance().didComplete(this);
        httpClient.close();        
    }
    
    private void processEntity(HttpEntity entity) throws IllegalStateException, IOException
    {
    	Logger.info("Entered process entity ");
    	
    	// getUngzippedContent unwraps the stream when the response declares gzip encoding and
    	// otherwise returns it as is; the reader decodes with the platform default charset.
    	BufferedReader br = new BufferedReader(new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)));
    	String result = "";
    	String line;
    	while((line = br.readLine()) != null)
    	{
    		// For a body "OK\n42", readLine yields "OK" and "42", so result becomes "OK\n42\n".
    		result+=line+"\n";
    	}
    	
    	Logger.debug("post result: "+result);
    	
    	// The status code is never checked: any non-empty body, even one from an error status,
    	// goes out as DID_SUCCEED, and an empty body sends DID_ERROR with "" as obj.
    	if(!result.equals(""))
    	{
    		//Drop the trailing newline appended by the read loop
    		result = result.substring(0, result.length()-1);
    		
    	 	// split drops trailing empty strings: a body "a\n\n" builds "a\n\n", is trimmed to
    	 	// "a\n", and yields the array ["a"].
    	 	String [] resultStringArray = result.split("\n");
       
    	 	Logger.debug("Sending Message DID_SUCCEED");
    		Message message = Message.obtain(handler, DID_SUCCEED,resultStringArray);
        
    		handler.sendMessage(message);
    		Logger.debug("Sent Message DID_SUCCEED");
        
    	}
    	else
    	{
        	handler.sendMessage(Message.obtain(handler, DID_ERROR,""));
    	}
 
        
    }
    
    /**
     * Reads the response body, decompressing it when isCompressed is set, and sends it as a single
     * String with DID_SUCCEED rather than as split lines.
     */
    private void processHTTPPostResponse(HttpResponse response, boolean isCompressed) 
    {
        String respStr = "";
        String retval = null;
        
        if(response != null)
        {
            // respStr gathers the status line, headers and body for the log only; the message
            // carries just retval.
            respStr += response.getStatusLine()+"\n";
            
            Header [] headers = response.getAllHeaders();
            
            for(int i=0;i<headers.length;i++)
            {
                respStr += headers[i]+"\n";
            }
            
            Logger.info("response: "+response.toString());
            
        
            if(isCompressed)
            {
                byte [] ret = null;
                try 
                {
                    ret = EntityUtils.toByteArray(response.getEntity());
                }
                catch (IOException e1) 
                {
                    e1.printStackTrace();
                }
                try 
                {
                    retval = NetworkInterface.decompress(ret);
                    respStr += retval;
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try 
                {
                	Logger.info("");
                	
                    retval = EntityUtils.toString(response.getEntity());
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
                
                respStr += retval;
            }
            
       
            
            Logger.info("respStr: "+respStr);
            
            
                
        }
        else
        {
        	Logger.error("Response is null");
        }
        
        // With a null response, retval stays null and DID_SUCCEED is still sent, with a null obj.
        Logger.debug("PostResp: Sending result: "+retval);
        Message message = Message.obtain(handler, DID_SUCCEED,retval);
        
        handler.sendMessage(message);

        
    }    
    
    private void processBitmapEntity(HttpEntity entity) throws IOException
    {
        // BufferedHttpEntity reads the content into memory when the entity is not repeatable or
        // has no known length.
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        // decodeStream returns null for data it cannot decode, and that null is still sent as
        // DID_SUCCEED.
        Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());        
        handler.sendMessage(Message.obtain(handler, DID_SUCCEED,bm));        
    }
    
    
}
