/*
 * Handles refreshed push tokens. Once the user is verified, the token is sent at once through
 * CloudPrefManager; otherwise it is kept in a static field that getTokenId returns.
 */
package com.dorvator.floatingcontrol.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.utils.LogUtils;

public class SsyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    /**
     * Set only when a refresh comes before verification. A token sent directly is not stored here.
     */
    private static String tokenId;

    public SsyFirebaseInstanceIdService() {
        super();
    }

    public static String getTokenId() {
        return tokenId;
    }

    public static void setTokenId(String tokenId) {
        SsyFirebaseInstanceIdService.tokenId = tokenId;
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogUtils.error("Refreshed token");

        if (AuthManager.getInstance().isVerified()) {
            CloudPrefManager.getInstance().sendTokenValue(refreshedToken);
        } else {
            setTokenId(refreshedToken);
        }
    }
}
