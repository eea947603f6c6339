/*
 * Stand-in for the MSAL (Microsoft Authentication Library) parameters of an interactive token
 * request, part of the sign-in service stand-in in com.microsoft.identity.client (MSAL is not
 * served here).
 */
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    final List<String> mScopes;
    final IAccount mAccount;
    final String mTenant;
    final AuthenticationCallback mCallback;
    final Prompt mPrompt;
    final Activity mActivity;

    private AcquireTokenParameters(Builder builder) {
        mScopes = builder.mScopes;
        mAccount = builder.mAccount;
        mTenant = builder.mTenant;
        mCallback = builder.mCallback;
        mPrompt = builder.mPrompt;
        mActivity = builder.mActivity;
    }

    public static class Builder {
        private List<String> mScopes;
        private IAccount mAccount;
        private String mTenant;
        private AuthenticationCallback mCallback;
        private Prompt mPrompt;
        private Activity mActivity;

        public Builder withScopes(List<String> scopes) {
            mScopes = scopes;
            return this;
        }

        public Builder forAccount(IAccount account) {
            mAccount = account;
            return this;
        }

        /**
         * The cloud instance is ignored and only the tenant kept, whereas MSAL builds the
         * authority from both.
         */
        public Builder fromAuthority(AzureCloudInstance cloudInstance, String tenant) {
            mTenant = tenant;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder withPrompt(Prompt prompt) {
            mPrompt = prompt;
            return this;
        }

        public Builder startAuthorizationFromActivity(Activity activity) {
            mActivity = activity;
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
