/*
 * Lazily builds the single CMService client on the first call, under the class lock so that
 * concurrent first callers build it only once. The interceptor reads UserManager.CM_TOKEN on every
 * request rather than at build time, so a token set later is still sent, and an empty one adds no
 * header. The error handler turns every failure into a CMError built from the reply envelope,
 * falling back to the generic text.
 */
package com.fenmelio.chatmeydanim.rest;

import android.content.Context;
import android.text.TextUtils;

import com.fenmelio.chatmeydanim.CMApplication;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.enums.ErrorType;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.Common;
import com.google.gson.Gson;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/**
 * Builds the CM API client once. Every failed call reaches its callback as a RetrofitError whose
 * cause is a CMError.
 */
public class CMAdapter {

    public static final String TOKEN_HEADER = "CM-Token";

    /**
     * Cached for the process; the endpoint, converter, interceptor and handler are fixed at the
     * first build.
     */
    private static CMService service;

    public static synchronized CMService getService() {
        if (service == null) {
            final Context context = CMApplication.getInstance();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(context.getString(R.string.cm_api_url))
                    .setConverter(new GsonConverter(new Gson()))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            if (!TextUtils.isEmpty(UserManager.CM_TOKEN)) {
                                request.addHeader(TOKEN_HEADER, UserManager.CM_TOKEN);
                            }
                        }
                    })
                    .setErrorHandler(new ErrorHandler() {
                        @Override
                        public Throwable handleError(RetrofitError cause) {
                            // An error reply carries a Common body; no reply (or an unreadable
                            // one) is an unknown error with the generic text.
                            Common body = null;
                            try {
                                // A network failure has no response, so the body is read only when
                                // a response exists.
                                if (cause.getResponse() != null) {
                                    body = (Common) cause.getBodyAs(Common.class);
                                }
                            } catch (RuntimeException e) {
                                body = null;
                            }
                            // Code 0 is the success code, so there is no failure to report. For
                            // example, HTTP 500 with {"code":0} yields UNKNOWN_ERROR with
                            // generic_error, the same as a reply with no body.
                            if (body == null || body.getCode() == 0) {
                                return new CMError(ErrorType.UNKNOWN_ERROR.getValue(),
                                        context.getString(R.string.generic_error));
                            }
                            // Otherwise the server's code and message pass through, and CMError
                            // maps a code with no matching ErrorType to UNKNOWN_ERROR.
                            return new CMError(body.getCode(), body.getMessage());
                        }
                    })
                    .build();
            service = restAdapter.create(CMService.class);
        }
        return service;
    }
}
