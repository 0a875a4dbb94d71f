/*
 * Callback contract through which the subscription popup hands its subscribe and letter clicks to
 * the host.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import com.fendavel.irisco.wuws.response.SiteBillingDetails;

public interface SubClickListener {

    void onClickOnSubscription(SiteBillingDetails siteBillingDetails);

    void onClickOnDoItLetter(Object view);
}
