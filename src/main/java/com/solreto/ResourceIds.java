/*
 * Holds two public static integer arrays, of three and six values, used as shared constants.
 */
package com.solreto;

public final class ResourceIds {
  public static final int[] cardAttrs = {
      2130968625,
      2130968626,
      2130968817
  };

  public static final int[] viewAttrs = {
      2130968723,
      2130968724,
      2130968725,
      2130968726,
      2130968727,
      2130968728
  };
}
