/*
 * Deletes one rule by sending DELETE to rule/<uid>/ with an empty body, using the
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

public class DeleteRuleRunnable extends AbstractICAPIRunnable {

    /**
     * Only the builder's uid is read; no other field of the rule reaches the request.
     */
    @NonNull
    private final RiscoProtoBuffer.Rule.Builder ruleBuilder;

    public DeleteRuleRunnable(@NonNull final String waitingMessage, @Nullable final Activity activity, @Nullable final Fragment fragment, @NonNull final RiscoProtoBuffer.Rule.Builder ruleBuilder) {
        super(waitingMessage, activity, fragment);

        this.ruleBuilder = ruleBuilder;
    }

    @Override
    protected ResponseProtoBuf getResponse() {
        final RGUser user = RGUser.getInstance();
        final RGSystem rgSystem = RGSystem.getInstance();
        final ICAPI icapi = new ICAPI();

        final String requestMethod = "DELETE";
        // Example: a builder with uid 12 gives the path rule/12/, passed to haRequest alongside
        // the base URL from RGSystem.
        final String url = "rule/" + ruleBuilder.getUid() + "/";
        // A zero-length array rather than null, so haRequest gets a body argument even with
        // nothing to send.
        final byte[] requestBody = {};
        return icapi.haRequest(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), requestMethod, url, requestBody);
    }

    @Override
    protected void onSuccess(@NonNull final ResponseProtoBuf response) throws Exception {

    }
}
