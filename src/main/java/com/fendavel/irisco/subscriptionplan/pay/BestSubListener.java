/*
 * Callbacks from the best-subscription screen: defer the choice (passing that fragment) or ask for
 * other plans.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import androidx.fragment.app.Fragment;

public interface BestSubListener {
	void onClickOnDoItLetter(Fragment fragment);

	void selectBestSubs();
}
