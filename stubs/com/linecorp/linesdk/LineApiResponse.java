package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's API response: success with its data, or an error that tells a
 * network error and a server error from the others.
 */
public class LineApiResponse<R> {

    public enum Code { SUCCESS, NETWORK_ERROR, SERVER_ERROR, INTERNAL_ERROR }

    private final Code code;
    private final R responseData;


    private LineApiResponse(Code code, R responseData) {
        this.code = code;
        this.responseData = responseData;
    }


    public static <R> LineApiResponse<R> success(R responseData) {
        return new LineApiResponse<R>(Code.SUCCESS, responseData);
    }


    public static <R> LineApiResponse<R> error(Code code) {
        return new LineApiResponse<R>(code, null);
    }


    public boolean isSuccess() {
        return code == Code.SUCCESS;
    }


    public boolean isNetworkError() {
        return code == Code.NETWORK_ERROR;
    }


    public boolean isServerError() {
        return code == Code.SERVER_ERROR;
    }


    public R getResponseData() {
        return responseData;
    }

}
