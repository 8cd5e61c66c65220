/*
 * Holds one purchasable item with its prices keyed by currency code, and in init derives the
 * display strings and payment amounts from them. init uses the default locale's currency when
 * prices has an entry for it and USD otherwise, applies priceRate through calPrice, and computes a
 * PayPal amount (always USD) and a CNY amount from the same map. The getters only return what init
 * cached, so init must run first.
 */
package com.calletro.ocvpnaio;

import android.os.Build;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AioPayItem implements Serializable {
	private static final long serialVersionUID = 123987264222L;

	String desc;
	String pricesString; 
	
	String sku;
	String priceOrg;
	String displayPrice;
	float myPrice;
	
	String paypalCurrency;
	float paypalPrice;
	float wapsPrice;
	String currencyCode;
	
	Map<String, Float> prices = new HashMap<String, Float>();

    Set<String> paypalSupportCurrencies = new HashSet<String>(Arrays.asList("AUD,BRL,CAD,CZK,DKK,EUR,HKD,HUF,ILS,JPY,MYR,MXN,TWD,NZD,NOK,PHP,PLN,GBP,SGD,SEK,CHF,THB,TRY,USD".split(",")));

    public void init(String realName, float priceRate) {
		String origCurrencyCode="USD";
        Currency c = Currency.getInstance(Locale.getDefault());
        
        if (!prices.containsKey(c.getCurrencyCode())) {
        	c = Currency.getInstance("USD"); // fall back to USD when the locale currency has no price.
        }
        
        currencyCode = c.getCurrencyCode();
		myPrice = prices.get(currencyCode);
		
        String dispName = currencyCode; // fallback below KitKat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	dispName = c.getDisplayName();
        }
		
		displayPrice = String.format("%s %s%.1f", dispName,  c.getSymbol(), calPrice(myPrice, priceRate));
		
		// A rate below 1 keeps the unreduced price with the currency symbol in priceOrg; any other
		// rate leaves it empty.
		if (priceRate<1) {
			priceOrg = String.format("%s%.1f", c.getSymbol(), myPrice);
		} else {
			priceOrg = "";
		}
		
		desc = realName;
		
		paypalCurrency = origCurrencyCode; // must ensure paypal support this currency.
		// These read the USD and CNY entries whatever the locale, so prices must contain both
		// keys.
		paypalPrice = calPrice(prices.get(origCurrencyCode), priceRate);
		wapsPrice = calPrice(prices.get("CNY"), priceRate);
	}
	
	/**
	 * Scales and rounds to one decimal: 9.99 at rate 0.8 gives 7.992, times 10 is 79.92, rounded
	 * to 80, so 8.0.
	 */
	private float calPrice(float originalPrice, float rate) {
		return Math.round(originalPrice * rate *10.0f)/10.0f;
	}
	
	public String getPriceForDisplay() {
		return displayPrice;
	}

	public String getPriceOrg() {
		return priceOrg;
	}

	public float getWapsPrice() {
		return wapsPrice;
	}
}
