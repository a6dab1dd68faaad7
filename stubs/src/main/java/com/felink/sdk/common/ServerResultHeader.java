/*
 * Stand-in for ServerResultHeader of the maker's common SDK, which is not served: the result
 * that HttpCommon reads from the server's answer.
 */
package com.felink.sdk.common;

public class ServerResultHeader {

    private final int resultCode;
    private final String resultMessage;
    private final String responseJson;

    public ServerResultHeader(int resultCode, String resultMessage, String responseJson) {
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
        this.responseJson = responseJson;
    }

    public boolean isRequestOK() {
        return resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getResponseJson() {
        return responseJson;
    }
}
