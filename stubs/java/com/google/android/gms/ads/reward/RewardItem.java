// Stand-in for Google Mobile Ads' reward, which the program only receives.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
