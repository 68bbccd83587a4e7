/*
 * User identity fields read from JSON with unknown keys ignored; the copy constructor copies all
 * five fields and throws NullPointerException on a null source.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {

  public String userId;
  public String userName;
  public String email;
  public String subIdp;
  public String sub;

  public UserInfo() {}

  public UserInfo(UserInfo userInfo) {
    this.userId = userInfo.userId;
    this.userName = userInfo.userName;
    this.email = userInfo.email;
    this.subIdp = userInfo.subIdp;
    this.sub = userInfo.sub;
  }

  @Override
  public String toString() {
    // Prints every field, including email, with unset fields shown as null.
    return "UserInfo{" + "userId='" + userId + '\'' + ", userName='" + userName + '\'' + ", email='" + email + '\''
        + ", subIdp='" + subIdp + '\'' + ", sub='" + sub + '\'' + '}';
  }

}
