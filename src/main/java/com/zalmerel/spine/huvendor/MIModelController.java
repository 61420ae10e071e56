/*
 * Builds request URLs for controllers from a scheme, a host picked by the "env" setting, and a
 * path, with the app environment appended as query parameters.
 */
package com.zalmerel.spine.huvendor;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * MIModelController
 */
public class MIModelController {
  public String scheme = "https://";
  public String schemeSecondary = "https://";
  public String domain = "spine.collector.example";
  public String domainBackup = "spine.collector.example";
  public String domainSecondary = "stagingspine.collector.example";
  public String domainTertiary = "local.collector.example";

  public MIModelController() {
  }

  public String scheme(boolean isSec) {
    return isSec ? schemeSecondary : scheme;
  }

  public String domain(boolean isSec) {
    int env = 0;
    if (MIStorage.sharedManager().settings.containsKey("env")) {
      env = (Integer) MIStorage.sharedManager().settings.get("env");
    }
    // env 1 picks domainSecondary and env 2 picks domainTertiary, whatever isSec says. Any other
    // value, or no setting, uses domainBackup when isSec is true and domain otherwise.
    switch (env) {
      case 1:
        return domainSecondary;
      case 2:
        return domainTertiary;
    }

    return (isSec ? domainBackup : domain);
  }

  public String fullURL(String path, boolean isSec) {
    String full_url = scheme(isSec) + domain(isSec) + path;
    MIUtils.log("HUSpine", "Data will be sent to: " + full_url);

    HashMap params = MIUtils.fetchAppEnvironment();

    // true asks the library to encode the URL before the query string is added.
    full_url = MIHTTPRequestManager.getUrlWithQueryString(true, full_url, new RequestParams(params));

    return full_url;
  }

}
