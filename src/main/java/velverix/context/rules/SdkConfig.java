package velverix.context.rules;

/**
 * The tables of the context database, one per value.
 */
public enum SdkConfig {
    ELocationCachedTbl, ELocationFrequentTbl, EEventsFrequentTbl, EGeoFrequentTbl,
    EUserProfileTbl, EGenderFrequentTbl, EWifiFrequentTbl, EInterestFrequentTbl,
    ECachedApiCallsTbl, ECampaignHistoryTbl, EAppPushCmpTbl, EAppAtRiskCmpTbl,
    EAppFunnelCmpTbl, EAppFeedbackCmpTbl, EPackageLogTbl
}
