/*
 * Supplies PlayerStateHolder objects to Dagger through one shared factory that takes no
 * dependencies.
 */
package com.zenvaria.tv.server;

import dagger.internal.Factory;

public final class PlayerStateHolder_Factory implements Factory<PlayerStateHolder> {
  @Override
  public PlayerStateHolder get() {
    // Each call builds a new PlayerStateHolder; nothing is cached here.
    return newInstance();
  }

  public static PlayerStateHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlayerStateHolder newInstance() {
    return new PlayerStateHolder();
  }

  /**
   * The JVM initializes INSTANCE once, when create first touches this holder class.
   */
  private static final class InstanceHolder {
    static final PlayerStateHolder_Factory INSTANCE = new PlayerStateHolder_Factory();
  }
}
