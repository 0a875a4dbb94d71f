/*
 * Holds one purchasable subscription built from a Play Billing SkuDetails, plus a selection flag
 * kept by callers. parseFromSkuDetail copies the billing fields through the setters, so the title
 * trimming applies. It turns the subscription period into a display suffix. Last, it checks the
 * current site's billing details in the RGSystem singleton to mark whether this product is the one
 * the site already subscribes to. Each parse overwrites every field except check, and the site
 * flag when no site billing details exist.
 */
package com.fendavel.irisco.model;

import com.android.billingclient.api.SkuDetails;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.iriscomodulelib.module.RGSystem;

public class Subscription {

  /*******[ private members ]******************************************************************************************/

  private String type;
  private String amount;
  private String duration;
  private String title;
  private String content;
  private SkuDetails billing;
  private String id;
  /**
   * True when the current site's subscription id contains this product's SKU; it stays false if no
   * parse has found site billing details.
   */
  private boolean siteSubscription;
  private boolean check;

  /*******[ public interfaces ]****************************************************************************************/

  public boolean isCheck() {
    return check;
  }

  public void setCheck(boolean check) {
    this.check = check;
  }

  public boolean isSiteSubscription() {
    return siteSubscription;
  }

  public SkuDetails getBilling() {
    return billing;
  }

  public void setBilling(SkuDetails billing) {
    this.billing = billing;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getAmount() {
    return amount;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String durationAmountEnum) {
    this.duration = durationAmountEnum;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    // Drops the first "(" and everything after it, plus the one character before it, so "Gold
    // (Annual)" becomes "Gold". The title must not be null.
    if (title.indexOf("(") != -1) {
      this.title = title.substring(0, title.indexOf("(") - 1);
    } else {
      this.title = title;
    }
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }


  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void parseFromSkuDetail(SkuDetails details) {
    setBilling(details);
    setType(details.getType());
    setAmount(details.getPrice());
    setContent(details.getDescription());
    setTitle(details.getTitle());
    RiscoApplication.getCurrentInstance().getApplicationContext();
    // A period containing "P1Y" shows the localized year string; any other period shows the fixed
    // text "/Month".
    String period = details.getSubscriptionPeriod().contains("P1Y") ? RiscoApplication.getCurrentInstance().getApplicationContext().getString(R.string.year) : "/Month";
    // The id must be set before the site check below, which matches against the id field.
    setId(details.getSku());
    setDuration(period);
    RGSystem system = RGSystem.getInstance();
    // With no site or no site billing details, siteSubscription keeps its earlier value.
    if (system.getSite() != null && system.getSite().getSiteBillingDetails() != null) {
      String siteId = system.getSite().getSiteBillingDetails().getBasicAccess().getSubscriptionId();
      // Matches by substring, so the site id only has to contain the SKU: site id "abc_monthly"
      // matches SKU "monthly".
      if (siteId != null && siteId.contains(id)) {
        siteSubscription = true;
      } else {
        siteSubscription = false;
      }
    }
  }

  @Override
  public String toString() {
    return "Subscription{" +
        "type='" + type + '\'' +
        ", amount='" + amount + '\'' +
        ", duration='" + duration + '\'' +
        ", title='" + title + '\'' +
        ", content='" + content + '\'' +
        ", billing=" + billing +
        ", id='" + id + '\'' +
        ", siteSubscription=" + siteSubscription +
        '}';
  }
}
