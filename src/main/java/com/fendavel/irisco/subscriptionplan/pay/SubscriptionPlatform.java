/*
 * Lists the store platforms, Apple or Google, in production or sandbox, each with a fixed integer
 * key and -1 for unknown; toString shows only the key.
 */
package com.fendavel.irisco.subscriptionplan.pay;

public enum SubscriptionPlatform {
    UnknownProduction(-1),
    AppleProduction(0),
    AppleSandbox(1),
    GoogleProduction(2),
    GoogleSandbox(3);

    SubscriptionPlatform(int key) {
        this.key = key;
    }

    private int key;

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SubscriptionPlatform{");
        sb.append("key=").append(key);
        sb.append('}');
        return sb.toString();
    }
}
