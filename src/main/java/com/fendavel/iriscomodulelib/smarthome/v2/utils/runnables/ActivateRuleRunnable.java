/*
 * Sends a POST to rule/status/<uid>/ for one rule through the authenticate-then-request flow of
 * AbstractICAPIRunnable, carrying the rule's uid again as a four-byte body.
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

import java.nio.ByteBuffer;

public class ActivateRuleRunnable extends AbstractICAPIRunnable {

    @NonNull
    private final RiscoProtoBuffer.Rule rule;

    public ActivateRuleRunnable(@Nullable final String waitingMessage, @Nullable final Activity activity, @Nullable final Fragment fragment, @NonNull final RiscoProtoBuffer.Rule rule) {
        super(waitingMessage, activity, fragment);

        this.rule = rule;
    }

    @Override
    protected ResponseProtoBuf getResponse() {
        final RGUser user = RGUser.getInstance();
        final RGSystem rgSystem = RGSystem.getInstance();
        final ICAPI icapi = new ICAPI();

        String httpMethod = "POST";
        String url = "rule/status/" + rule.getUid() + "/";
        // ByteBuffer is big-endian by default, so uid 5 becomes the bytes 00 00 00 05; the buffer
        // is exactly four bytes, the size of one int.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(rule.getUid());
        final byte[] requestBody = bb.array();
        // The base URL comes from RGSystem; token type, token, session id and site id are each
        // looked up by the current user name, followed by method, path and body.
        return icapi.haRequest(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), httpMethod, url, requestBody);
    }

    @Override
    protected void onSuccess(@NonNull final ResponseProtoBuf response) throws Exception {

    }
}
