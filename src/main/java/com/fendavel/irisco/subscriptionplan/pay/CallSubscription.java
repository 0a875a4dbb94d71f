/*
 * Single-method callback requesting subscription handling for a site login, labelled by a
 * caller-supplied tag.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import com.fendavel.irisco.wuws.response.SiteLogin;

public interface CallSubscription {
	void callSubs(SiteLogin site,String SubscriptionTag);
}
