/*
 * Report kinds whose toString gives resource text, looked up once when the enum loads.
 */
package com.oe.common.reports;

import com.oe.common.bundles.Res;

public enum ReportType {
	COMPREHENSIVE("report.type.comprehensive"),
	SUMMARY("report.type.summary");
	private String text;
	ReportType(String key) { 
		this.text = Res.get(key); 
	}
	@Override
	public String toString() { 
		return text; 
	}
}
