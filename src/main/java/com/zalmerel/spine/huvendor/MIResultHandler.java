/*
 * Callbacks that MIHttpResponseHandler calls: success with the parsed JSON map, failure with the
 * raw body bytes.
 */
package com.zalmerel.spine.huvendor;

import java.util.HashMap;

/**
 * MIResultHandler
 */
public interface MIResultHandler {
  public void onSuccess(HashMap res, Throwable error);
  public void onFailure(Object res, Throwable error);
}
