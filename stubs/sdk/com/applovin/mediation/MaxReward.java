// Stand-in for AppLovin MAX's MaxReward: the reward a rewarded ad gave. The callers read nothing from it.
package com.applovin.mediation;

public class MaxReward {
}
