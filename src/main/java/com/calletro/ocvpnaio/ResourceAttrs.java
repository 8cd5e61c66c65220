/*
 * Maps style attribute groups for views such as ads, fonts, a loading image, a progress wheel and
 * a sign-in button to their attribute resource ids, the way generated R styleable tables do. Each
 * int array lists one group's attribute ids in ascending order, and each Group_attr constant is
 * that attribute's position in its group's array, used as the index into a TypedArray obtained
 * with that array.
 */
package com.calletro.ocvpnaio;

public final class ResourceAttrs {

  /**
   * An index constant is valid only together with the array of the same group prefix.
   */
  public static final class AttrIds {

    public static final int AdsAttrs_adSize=0;
    public static final int AdsAttrs_adSizes=1;
    public static final int AdsAttrs_adUnitId=2;
    public static final int FontFamilyFont_font=0;
    public static final int FontFamilyFont_fontStyle=1;
    public static final int FontFamilyFont_fontWeight=2;
    public static final int FontFamily_fontProviderAuthority=0;
    public static final int FontFamily_fontProviderCerts=1;
    public static final int FontFamily_fontProviderFetchStrategy=2;
    public static final int FontFamily_fontProviderFetchTimeout=3;
    public static final int FontFamily_fontProviderPackage=4;
    public static final int FontFamily_fontProviderQuery=5;
    /**
     * For example, LoadingImageView_imageAspectRatio=1 selects the second entry of the
     * LoadingImageView array.
     */
    public static final int LoadingImageView_circleCrop=0;
    public static final int LoadingImageView_imageAspectRatio=1;
    public static final int LoadingImageView_imageAspectRatioAdjust=2;
    public static final int ProgressWheel_pwBarColor=0;
    public static final int ProgressWheel_pwBarLength=1;
    public static final int ProgressWheel_pwBarWidth=2;
    public static final int ProgressWheel_pwCircleColor=3;
    public static final int ProgressWheel_pwContourColor=4;
    public static final int ProgressWheel_pwContourSize=5;
    public static final int ProgressWheel_pwDelayMillis=6;
    public static final int ProgressWheel_pwRadius=7;
    public static final int ProgressWheel_pwRimColor=8;
    public static final int ProgressWheel_pwRimWidth=9;
    public static final int ProgressWheel_pwSpinSpeed=10;
    public static final int ProgressWheel_pwText=11;
    public static final int ProgressWheel_pwTextColor=12;
    public static final int ProgressWheel_pwTextSize=13;
    public static final int SignInButton_buttonSize=0;
    public static final int SignInButton_colorScheme=1;
    public static final int SignInButton_scopeUris=2;

    /**
     * The order of entries in each array must match the index constants above, or TypedArray
     * lookups would read the wrong attribute.
     */
    public static final int[] AdsAttrs=new int[]{
      0x7f040000,0x7f040001,0x7f040002
    };
    public static final int[] FontFamily=new int[]{
      0x7f040007,0x7f040008,0x7f040009,0x7f04000a,0x7f04000b,0x7f04000c
    };
    public static final int[] FontFamilyFont=new int[]{
      0x7f040006,0x7f04000d,0x7f04000e
    };
    public static final int[] LoadingImageView=new int[]{
      0x7f040004,0x7f04000f,0x7f040010
    };
    /**
     * Fourteen entries, matching ProgressWheel indexes 0 to 13; ProgressWheel_pwText=11 selects
     * the twelfth.
     */
    public static final int[] ProgressWheel=new int[]{
      0x7f040011,0x7f040012,0x7f040013,0x7f040014,0x7f040015,
      0x7f040016,0x7f040017,0x7f040018,0x7f040019,0x7f04001a,
      0x7f04001b,0x7f04001c,0x7f04001d,0x7f04001e
    };
    public static final int[] SignInButton=new int[]{
      0x7f040003,0x7f040005,0x7f04001f
    };
  }
}
