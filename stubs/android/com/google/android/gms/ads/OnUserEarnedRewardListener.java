/*
 * Stand-in for Google Mobile Ads (new API), which no registry here serves: see README, "Stand-ins".
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
