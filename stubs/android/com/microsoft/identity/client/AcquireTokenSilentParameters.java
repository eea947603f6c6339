/*
 * Stand-in for the MSAL (Microsoft Authentication Library) parameters of a silent token request,
 * part of the sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here).
 */
package com.microsoft.identity.client;

import java.util.List;

public class AcquireTokenSilentParameters {
    final List<String> mScopes;
    final IAccount mAccount;
    final String mTenant;
    final SilentAuthenticationCallback mCallback;

    private AcquireTokenSilentParameters(Builder builder) {
        mScopes = builder.mScopes;
        mAccount = builder.mAccount;
        mTenant = builder.mTenant;
        mCallback = builder.mCallback;
    }

    public static class Builder {
        private List<String> mScopes;
        private IAccount mAccount;
        private String mTenant;
        private SilentAuthenticationCallback mCallback;

        public Builder withScopes(List<String> scopes) {
            mScopes = scopes;
            return this;
        }

        public Builder forAccount(IAccount account) {
            mAccount = account;
            return this;
        }

        /**
         * As in the interactive builder, the cloud instance is ignored here, while MSAL uses it
         * with the tenant.
         */
        public Builder fromAuthority(AzureCloudInstance cloudInstance, String tenant) {
            mTenant = tenant;
            return this;
        }

        public Builder withCallback(SilentAuthenticationCallback callback) {
            mCallback = callback;
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(this);
        }
    }
}
