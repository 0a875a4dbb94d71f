/*
 * Creates a rule on the server by sending a PUT to rule/ with the serialized rule, using the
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

public class AddRuleRunnable extends AbstractICAPIRunnable {

    /**
     * Held as a builder and built only when the request runs, so edits made to it before run are
     * included.
     */
    @NonNull
    private final RiscoProtoBuffer.Rule.Builder ruleBuilder;

    /**
     * The waiting message is marked non-null here, though the base class accepts null.
     */
    public AddRuleRunnable(@NonNull final String waitingMessage, @Nullable final Activity activity, @Nullable final Fragment fragment, @NonNull final RiscoProtoBuffer.Rule.Builder ruleBuilder) {
        super(waitingMessage, activity, fragment);

        this.ruleBuilder = ruleBuilder;
    }

    @Override
    protected ResponseProtoBuf getResponse() {
        final RGUser user = RGUser.getInstance();
        final RGSystem rgSystem = RGSystem.getInstance();
        final ICAPI icapi = new ICAPI();

        final String requestMethod = "PUT";
        final String url = "rule/";
        // The built rule in protobuf wire format is the whole request body; the path carries no
        // uid.
        final byte[] requestBody = ruleBuilder.build().toByteArray();
        return icapi.haRequest(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), requestMethod, url, requestBody);
    }

    @Override
    protected void onSuccess(@NonNull final ResponseProtoBuf response) throws Exception {

    }
}
