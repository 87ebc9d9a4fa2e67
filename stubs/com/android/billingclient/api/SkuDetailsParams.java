// Stand-in for the Play Billing library's sku query parameters (see README and BillingClient):
// the stand-in sells one-time products only, so the type is not read.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skusList;

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList);
        }
    }
}
