package com.dravavik.dataconnect.configuration;

/**
 * Defines a rule configuration that can register itself.
 */
public interface RuleConfiguration
{

  /**
   * Register this RuleConfiguration
   */
  public void register();
}
