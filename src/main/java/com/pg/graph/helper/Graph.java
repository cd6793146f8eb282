/*
 * Authenticates Microsoft Graph SDK requests with a bearer token. getInstance hands out one shared
 * instance, and replaces it whenever the requested token differs from the current one.
 * authenticateRequest builds the Authorization header from whatever token the instance holds at
 * call time, so setAccessToken changes every later request made through that instance.
 */
package com.pg.graph.helper;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Graph implements IAuthenticationProvider {

	private static Logger logger = LoggerFactory.getLogger(Graph.class);

	private String accessToken;
	
	private static volatile Graph singleInst;

	private Graph(String accessToken){
		this.accessToken = accessToken;
	}
	
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public static synchronized Graph getInstance(String accessToken){
		// a caller keeps the token it asked with: another token gets its own instance
		if(singleInst == null || !Objects.equals(accessToken, singleInst.getAccessToken())){
			singleInst = new Graph(accessToken);	
		}
		return singleInst;
	}

	@Override
	public void authenticateRequest(IHttpRequest request) {
		try{
			// A failure while adding the header is only logged and never rethrown to the caller.
			request.addHeader("Authorization", "Bearer " + getAccessToken());	
		}catch(Exception e){
			logger.error("...error trying to authenticate..... " +e.getMessage());
		}
		
	}
}
