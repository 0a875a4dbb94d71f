/*
 * Sends several rules at once as a POST to rule/ whose body is a serialized RuleArray, using the
 * authenticate-then-request flow of AbstractICAPIRunnable.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

public class UpdateRuleRunnable extends AbstractICAPIRunnable {

    /**
     * Protobuf messages are immutable, so the array serialized at run time is the one given to the
     * constructor.
     */
    @NonNull
    private final RiscoProtoBuffer.RuleArray ruleArray;

    public UpdateRuleRunnable(@NonNull final String waitingMessage, @Nullable final Activity activity, @Nullable final Fragment fragment, @NonNull final RiscoProtoBuffer.RuleArray ruleArray) {
        super(waitingMessage, activity, fragment);

        this.ruleArray = ruleArray;
    }

    @Override
    protected ResponseProtoBuf getResponse() {
        final RGUser user = RGUser.getInstance();
        final RGSystem rgSystem = RGSystem.getInstance();
        final ICAPI icapi = new ICAPI();

        final String requestMethod = "POST";
        final String url = "rule/";
        // Same path as AddRuleRunnable but POST instead of PUT, and the body holds a whole array
        // rather than one rule.
        final byte[] requestBody = ruleArray.toByteArray();
        return icapi.haRequest(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), requestMethod, url, requestBody);
    }

    @Override
    protected void onSuccess(@NonNull final ResponseProtoBuf response) throws Exception {

    }
}
