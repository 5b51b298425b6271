package com.solreto;

public final class ResourceHelper {
  /**
   * The private constructor keeps this class from being instantiated.
   */
  private ResourceHelper() {}
}
