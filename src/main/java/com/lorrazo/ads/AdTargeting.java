/*
 * Collects optional user targeting data and the slot size string, then flattens the fields that
 * are set into a request parameter map in toParams.
 */
package com.lorrazo.ads;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class AdTargeting {
	private String postcode; //邮编
	private Date birthday;  //出生日期
	private Gender gender;
	private Location location;
	private ArrayList<String> keywords;

	private String size; //广告版位尺寸

	/**
	 * @param size 版位尺寸
	 */
	public final void setSize(String size) {
		this.size = size;
	}

	/**
	 * Fields left null are omitted. A gender of UNKNOWN or null adds no key.
	 */
	public final HashMap<String, String> toParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// 性别标识：未知 或 0/null,男 或 1,女 或 2
		if (Gender.MALE == gender)
			params.put("usergender", "1");
		else if (Gender.FEMALE == gender)
			params.put("usergender", "2");

		if (postcode != null)
			params.put("postcode", postcode);

		if (birthday != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			String value = formatter.format(birthday);
			params.put("userbirthday", value);
		}

		if (location != null) {
			// Longitude goes under locationx and latitude under locationy.
			params.put("locationx", String.valueOf(location.getLongitude()));
			params.put("locationy", String.valueOf(location.getLatitude()));
		}

		// Keywords are joined with commas and no leading separator, so [a, b] gives "a,b". An
		// empty list still adds an empty value.
		if (keywords != null) {
			StringBuffer sb = new StringBuffer();
			for (String k : keywords) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(k);
			}

			params.put("keywords", sb.toString());
		}

		if (size != null) {
			params.put("size", size);
		}

		return params;
	}
}
