package com.miritec.android.data;

/**
 * A GPS tracker order: quantity, card and shipping address, as the checkout screen fills it.
 */
public class CheckoutGpsInfo {
	public String qty = "";
	public String billing_name = "";
	public String billing_zip = "";
	public String card_number = "";
	public String card_exp_year = "";
	public String card_exp_month = "";
	public String street = "";
	public String suite = "";
	public String city = "";
	public String state = "";
	public String zip = "";
}
