package com.tordenix.commons.util;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.sts.model.v20150401.GetCallerIdentityRequest;

/**
 * Account lookups.
 */
public class AliyunCrmUtils {

    /**
     * The id of the account that owns the key pair, asked of STS.
     */
    public static String getIdentity(String ak, String sk) throws ClientException {
        // A new client on every call; the fixed region only picks the endpoint that answers.
        DefaultAcsClient client = new DefaultAcsClient(DefaultProfile.getProfile("cn-hangzhou", ak, sk));
        return client.getAcsResponse(new GetCallerIdentityRequest()).getAccountId();
    }
}
