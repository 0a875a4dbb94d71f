/*
 * Single-method click callback carrying the selected item of type T.
 */
package com.fendavel.irisco.subscriptionplan.pay;

public interface SKUListener<T> {
	void onClick(T item);
}
