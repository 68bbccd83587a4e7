/*
 * Client id, secret and token URL read from JSON with unknown keys ignored; the copy constructor
 * copies all three fields and throws NullPointerException on a null source.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionPayloadAddInfo {

  public String clientid;
  public String clientsecret;
  public String tokenurl;

  public SubscriptionPayloadAddInfo() {}

  public SubscriptionPayloadAddInfo(SubscriptionPayloadAddInfo subscriptionPayloadAddInfo) {
    this.clientid = subscriptionPayloadAddInfo.clientid;
    this.clientsecret = subscriptionPayloadAddInfo.clientsecret;
    this.tokenurl = subscriptionPayloadAddInfo.tokenurl;
  }

  @Override
  public String toString() {
    // The secret is replaced by a fixed mask so this text never contains it.
    return "SubscriptionPayloadAddInfo{" + "clientid='" + clientid + '\'' + ", clientsecret='***'"
        + ", tokenurl='" + tokenurl + '\'' + '}';
  }

}
