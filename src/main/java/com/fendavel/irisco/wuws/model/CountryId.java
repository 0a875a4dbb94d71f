/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.fendavel.irisco.wuws.model;

public class CountryId {
}
