/*
 * Holds a response text, an error text and a success flag, set together by setResponse; starts
 * empty and not OK.
 */
package com.jalnerio.frederic.roadsafetymate.business.webservice;

public class HttpBusinessResponse {
    public String response = "";
    public String error = "";
    public boolean responseOk = false;

    public void setResponse(String _response, String _error, Boolean _responseOk){
        response = _response;
        error = _error;
        responseOk =_responseOk;
    }
}
