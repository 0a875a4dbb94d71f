/*
 * Fragment showing a banner for the plan that takes over at renewal. The caller must hand it a
 * BannerParam before its view is created. onViewCreated then asks RiscoPay for the next product's
 * SKU details. When they arrive, it fills two text views in which the plan title and expiry date
 * are recoloured and enlarged by 10 pixels. BannerParam is a chained holder of the three strings,
 * and the banner reads its next product id and expiry date.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.RiscoString;

import java.util.ArrayList;
import java.util.List;

public class NextSubsBanner extends Fragment {
	private String TAG = NextSubsBanner.class.getSimpleName();

	/**
	 * Must be set through setBannerParam before onViewCreated, which reads it directly.
	 */
	private BannerParam bannerParam;

	public void setBannerParam(BannerParam bannerParam) {
		this.bannerParam = bannerParam;
	}

	private FragmentActivity activity;
	private TextView textViewNextPlan;
	private TextView textViewNextPlanDetail;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.next_subs_banner, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = getActivity();
		riscoPay = RiscoPay.getInstance(activity);
		textViewNextPlan = getView().findViewById(R.id.nextPlanTitle);
		textViewNextPlanDetail = getView().findViewById(R.id.nextPlanDetail);
		List<String> productIdList = new ArrayList<>();
		// Exactly one product id is queried, so the callback reads only the first entry of the
		// returned list.
		productIdList.add(bannerParam.getNextProductId());
		riscoPay.getProductDetail(productIdList, (billingResult, skuDetailsList) -> {
			Subscription subscription = new Subscription();
			subscription.parseFromSkuDetail(skuDetailsList.get(0));
			String nextPlan = String.format(getString(R.string.next_plan), subscription.getTitle());
			// Only the title substring inside the formatted text is styled: coloured and sized to
			// the view's current text size plus 10, e.g. 40px text gives a 50px title.
			RiscoString riscoString = new RiscoString(nextPlan).setColor(subscription.getTitle(), getResources().getColor(R.color.white_fb_fb_fb)).
					setSize(subscription.getTitle(), (int) textViewNextPlan.getTextSize() + 10);
			textViewNextPlan.setText(riscoString.build());

			// The detail line inserts the upper-cased title, so the same upper-cased string must
			// be passed to setColor and setSize or the match fails; the expiry date gets the same
			// styling.
			String nextPlanDetail = String.format(getString(R.string.next_plan_detail), subscription.getTitle().toUpperCase(), bannerParam.getExpiryDate());
			riscoString = new RiscoString(nextPlanDetail).setColor(subscription.getTitle().toUpperCase(), getResources().getColor(R.color.white_fb_fb_fb))
					.setColor(bannerParam.getExpiryDate(), getResources().getColor(R.color.white_fb_fb_fb)).
					setSize(subscription.getTitle().toUpperCase(), (int) textViewNextPlanDetail.getTextSize() + 10).setSize(bannerParam.getExpiryDate(), (int) textViewNextPlanDetail.getTextSize() + 10);
			textViewNextPlanDetail.setText(riscoString.build());

		});


	}

	/**
	 * Assigned in onViewCreated from the activity-scoped RiscoPay instance.
	 */
	RiscoPay riscoPay;

	/**
	 * Each setter returns this, so a banner is configured in one chained expression, as
	 * showChangePriceView does.
	 */
	public static class BannerParam {
		private String productId, nextProductId, expiryDate;

		public String getProductId() {
			return productId;
		}

		public BannerParam setProductId(String productId) {
			this.productId = productId;
			return this;
		}

		public String getNextProductId() {
			return nextProductId;
		}

		public BannerParam setNextProductId(String nextProductId) {
			this.nextProductId = nextProductId;
			return this;
		}

		public String getExpiryDate() {
			return expiryDate;
		}

		public BannerParam setExpiryDate(String expiryDate) {
			this.expiryDate = expiryDate;
			return this;
		}
	}

}
