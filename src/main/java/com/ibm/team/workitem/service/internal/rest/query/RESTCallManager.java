/*
 * Sends an HTTP request to a remote provider through the OAuth consumer service and returns the
 * response body as a string. send builds a GET, or, when content is given, a POST with a
 * form-encoded body and an X-Method-Override: GET header, then adds Accept headers. The request
 * and a FriendsProcessor that reads the body go to the consumer service. The provider status it
 * returns decides whether the captured body is returned or a login or permission exception is
 * thrown.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * Manager for sending REST calls. It is responsible for reading the response back.
 */
public class RESTCallManager {
	
	/**
	 * Looked up once from the parent service; every request is sent through it.
	 */
	private IOAuthConsumerService fConsumerService;
	
	/**
	 * Callback handed to the consumer service; it stores the decoded body in result, which send
	 * reads only after the provider has responded.
	 */
	private class FriendsProcessor implements com.ibm.team.repository.service.oauth.IOAuthConsumerService.IResponseProcessor
	{
		public String result;
	
		public void processResponse(HttpResponse response)
		throws IOException, TeamRepositoryException {		
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200, including another 2xx such as 204, is a failure, and the
			// body is not read.
			if (status != HttpStatus.SC_OK)
				throw new InternalRepositoryException(NLS.bind(Messages.getClientString("RESTCallManager.ERROR_RESPONSE"), response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));

            HttpEntity entity = response.getEntity();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole entity is buffered in memory before it is decoded.
            entity.writeTo(out);
            // The bytes are decoded as UTF-8, the charset asked for in Accept-Charset.
            result = out.toString(HttpUtil.CharsetEncoding.UTF8.toString());
		}

	}

	/**
	 * The parent service must supply an IOAuthConsumerService, since the lookup result is cast to
	 * that type.
	 */
	public RESTCallManager(AbstractService parentService) {
		fConsumerService = (IOAuthConsumerService) parentService.getService(IOAuthConsumerService.class);
	}
	
	public String send(URI path, String content, HttpUtil.MediaType acceptContent) throws TeamRepositoryException {
		try {
			HttpRequest method;
			// Any non-null content, even an empty string, switches the request to POST.
			if (content != null) {
				BasicHttpEntityEnclosingRequest postMethod = new BasicHttpEntityEnclosingRequest("POST", path.toString());
				// Asks the provider to handle this POST as a GET, so the query parameters travel
				// in the form body.
				postMethod.addHeader("X-Method-Override", "GET");
		        final StringEntity entity = new StringEntity(content, HttpUtil.CharsetEncoding.UTF8.toString());
		        entity.setContentType(HttpUtil.MediaType.FORM_URLENCODED.toString());
		        postMethod.setEntity(entity);
		        method = postMethod;
		    } else {
		    	method = new BasicHttpRequest("GET", path.toString());
		    }  
			method.addHeader("Accept", acceptContent.toString());
			method.addHeader("Accept-Charset", HttpUtil.CharsetEncoding.UTF8.toString());
						
			// A URI without an explicit port gives -1, which HttpHost treats as the scheme's
			// default port.
			HttpHost providerHost = new HttpHost(path.getHost(), path.getPort(), path.getScheme());
			FriendsProcessor friendsProcessor = new FriendsProcessor();
			IOAuthConsumerService.ProviderStatus status = fConsumerService.send(providerHost, method, true, friendsProcessor);
			if (status == IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED)
				return friendsProcessor.result;
			
			// Any status other than responded or requires-auth becomes a permission denial.
			if (status == IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
				throw new NotLoggedInException();
			} else {
				throw new PermissionDeniedException(com.ibm.team.workitem.service.internal.Messages.getClientString("QueryRepositoryService.PREDEFINED_PERMISSION_MSG")); //$NLS-QueryRepositoryService-0$
			}
		} catch (IOException e2) {
			// Failures to send or read are reported with the target URI in the message and the
			// IOException as the cause.
			throw new InternalRepositoryException(NLS.bind(Messages.getClientString("RESTCallManager.ERROR_SEND"), path.toString()), e2); 
		}
	}
}
