/*
 * Holds the settings for reaching one provisioning service over HTTP: its URL, resilience
 * configuration, authenticator and polling parameters, all fixed once built. Instances come only
 * from the nested Builder, whose chained setters fill fields that build() hands unchecked to the
 * private constructor. The authenticator also serves as the request enhancer that
 * ServiceSpecification requires.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cds.mtx.impl.Authenticator;
import com.sap.cloud.mt.tools.api.RequestEnhancer;
import com.sap.cloud.mt.tools.api.ResilienceConfig;

/**
 * Specifies the technical configuration to access a particular provisioning service via HTTP.
 */
public class ProvisioningServiceSpecification implements ServiceSpecification {

  /** Combined URL including protocol and path, e.g. <code>http://localhost:8090/my-service/v1</code> */
  private final String url;

  private final ResilienceConfig resilienceConfig;

  private final Authenticator authenticator;

  private final PollingParameters polling;

  private ProvisioningServiceSpecification(
      String url,
      ResilienceConfig resilienceConfig,
      Authenticator authenticator,
      PollingParameters polling) {
    this.url = url;
    this.resilienceConfig = resilienceConfig;
    this.authenticator = authenticator;
    this.polling = polling;
  }

  public String getUrl() {
    return url;
  }

  public ResilienceConfig getResilienceConfig() {
    return resilienceConfig;
  }

  public Authenticator getAuthenticator() {
    return authenticator;
  }

  public PollingParameters getPolling() {
    return polling;
  }

  /**
   * Returns the same object as getAuthenticator(), so it is null when no authenticator was given
   * to the builder.
   */
  @Override
  public RequestEnhancer getRequestEnhancer() {
    return authenticator;
  }

  public static final class Builder {
    private String url;
    private ResilienceConfig resilienceConfig;
    private Authenticator authenticator;
    private PollingParameters polling;

    /**
     * Being private, this constructor leaves create() as the only way to get a builder.
     */
    private Builder() {}

    public static Builder create() {
      return new Builder();
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder resilienceConfig(ResilienceConfig resilienceConfig) {
      this.resilienceConfig = resilienceConfig;
      return this;
    }

    public Builder authenticator(Authenticator authenticator) {
      this.authenticator = authenticator;
      return this;
    }

    public Builder polling(PollingParameters polling) {
      this.polling = polling;
      return this;
    }

    /**
     * Fields that were never set stay null here, and a setter called twice keeps only its last
     * value.
     */
    public ProvisioningServiceSpecification build() {
      return new ProvisioningServiceSpecification(url, resilienceConfig, authenticator, polling);
    }
  }
}
