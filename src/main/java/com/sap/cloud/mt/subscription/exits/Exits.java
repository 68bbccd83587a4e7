/*
 * Bundles the application's exits into one object: the constructor stores the eight references as
 * given and each getter returns its reference unchanged, with no checks, defaults or copies, so a
 * null passed in comes back as null.
 */
package com.sap.cloud.mt.subscription.exits;

/**
 * The exits of the application, built by the caller. The dependency and init-db exits may be null.
 */
public class Exits {
  /**
   * All eight fields are final and set once in the constructor, so an Exits never changes which
   * exits it refers to.
   */
  private final UnSubscribeExit unSubscribeExit;
  private final SubscribeExit subscribeExit;
  private final DependencyExit dependencyExit;
  private final InitDbExit initDbExit;
  private final BeforeSubscribeMethod beforeSubscribeMethod;
  private final AfterSubscribeMethod afterSubscribeMethod;
  private final BeforeUnSubscribeMethod beforeUnSubscribeMethod;
  private final AfterUnSubscribeMethod afterUnSubscribeMethod;

  /**
   * Argument order matters: the unsubscribe exit comes before the subscribe exit, and the four
   * method hooks run before-subscribe, after-subscribe, before-unsubscribe, after-unsubscribe.
   */
  public Exits(UnSubscribeExit unSubscribeExit, SubscribeExit subscribeExit, DependencyExit dependencyExit,
      InitDbExit initDbExit, BeforeSubscribeMethod beforeSubscribeMethod, AfterSubscribeMethod afterSubscribeMethod,
      BeforeUnSubscribeMethod beforeUnSubscribeMethod, AfterUnSubscribeMethod afterUnSubscribeMethod) {
    this.unSubscribeExit = unSubscribeExit;
    this.subscribeExit = subscribeExit;
    this.dependencyExit = dependencyExit;
    this.initDbExit = initDbExit;
    this.beforeSubscribeMethod = beforeSubscribeMethod;
    this.afterSubscribeMethod = afterSubscribeMethod;
    this.beforeUnSubscribeMethod = beforeUnSubscribeMethod;
    this.afterUnSubscribeMethod = afterUnSubscribeMethod;
  }

  public UnSubscribeExit getUnSubscribeExit() {
    return unSubscribeExit;
  }

  public SubscribeExit getSubscribeExit() {
    return subscribeExit;
  }

  public DependencyExit getDependencyExit() {
    return dependencyExit;
  }

  public InitDbExit getInitDbExit() {
    return initDbExit;
  }

  public BeforeSubscribeMethod getBeforeSubscribeMethod() {
    return beforeSubscribeMethod;
  }

  public AfterSubscribeMethod getAfterSubscribeMethod() {
    return afterSubscribeMethod;
  }

  public BeforeUnSubscribeMethod getBeforeUnSubscribeMethod() {
    return beforeUnSubscribeMethod;
  }

  public AfterUnSubscribeMethod getAfterUnSubscribeMethod() {
    return afterUnSubscribeMethod;
  }
}
