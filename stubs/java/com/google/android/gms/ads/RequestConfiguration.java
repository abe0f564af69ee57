// Stand-in for the Mobile Ads SDK (not served): the request settings the app gives the SDK.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_PG = "PG";
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;

    final String maxAdContentRating;
    final int tagForChildDirectedTreatment;
    final int tagForUnderAgeOfConsent;
    final List<String> testDeviceIds;

    RequestConfiguration(Builder b) {
        maxAdContentRating = b.maxAdContentRating;
        tagForChildDirectedTreatment = b.tagForChildDirectedTreatment;
        tagForUnderAgeOfConsent = b.tagForUnderAgeOfConsent;
        testDeviceIds = new ArrayList<>(b.testDeviceIds);
    }

    public static class Builder {
        String maxAdContentRating;
        int tagForChildDirectedTreatment = -1;
        int tagForUnderAgeOfConsent = -1;
        List<String> testDeviceIds = new ArrayList<>();

        /**
         * Any string is kept here, unlike the SDK, which keeps only its defined ratings, treats an
         * empty or null one as unset, and ignores others with a logged warning.
         */
        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
