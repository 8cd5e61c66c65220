/*
 * Holds one proxy server's location, group, on flag and measured speed, ping, reach rate and node
 * score. It writes those measurements into TextViews and supplies comparators for sorting server
 * lists. Each comparator reads its fields straight off both servers, so servers must be filled in
 * before sorting. Values of -1 or below mean not measured and leave the display unchanged.
 */
package com.calletro.ocvpnaio;

import android.widget.TextView;

import java.util.Comparator;

public class ShadowSocksServer {

	/**
	 * These are the group values compared by ServerGroupComparator, from free up to special VIP.
	 */
	public static final int SERVER_GROUP_FREE = 0;
	public static final int SERVER_GROUP_VIP = 1;
	public static final int SERVER_GROUP_VIP_SPECIAL = 2;
	String address;
	String country;
	String city;
	String hostName;
	int serverGroup;
	String displayName;
	boolean on=false;
	
	int speed;
	int ping;
	float reachRatePercentage;
	
	int nodeScore;
	String groupId;

	/**
	 * The country is lowercased and trimmed first, so " CN " counts as true. A null country gives
	 * false.
	 */
	public boolean isCn() {
		return country != null ? country.toLowerCase().trim().equals("cn")
				: false;
	}

	public ShadowSocksServer(String _address, String _country, String _city,
			String _hostName, int _serverGroup, String _displayName, boolean _on,
			int _speed, int _ping, float _reachRate, int _nodeScore, String _groupId) {
		address = _address;
		country = _country;
		city = _city;
		hostName = _hostName;
		serverGroup = _serverGroup;
		displayName = _displayName;
		on = _on;
		speed = _speed;
		ping = _ping;
		reachRatePercentage = _reachRate;
		nodeScore = _nodeScore;
		
		groupId = _groupId;

	}

	/**
	 * Copies every field, including the measurements, so the copy sorts and displays the same as
	 * the source.
	 */
	public ShadowSocksServer(ShadowSocksServer anotherServer) {
		this.address = anotherServer.address;
		this.country = anotherServer.country;
		this.city = anotherServer.city;
		this.hostName = anotherServer.hostName;
		this.serverGroup = anotherServer.serverGroup;
		this.displayName = anotherServer.displayName;
		this.on = anotherServer.on;
		
		this.speed = anotherServer.speed;
		this.ping = anotherServer.ping;
		this.reachRatePercentage = anotherServer.reachRatePercentage;
		this.nodeScore = anotherServer.nodeScore;
		this.groupId = anotherServer.groupId;
	}

	public ShadowSocksServer() {
	}
	
	@Override
	public String toString() {
		return "ShadowSocksServer [address=" + address + ", country="
				+ country + ", city=" + city + ", hostName=" + hostName + ", groupId=" +groupId+"]";
	}
	
	/**
	 * A speed of 120 shows as "120 KB/s". A negative speed leaves the old text in place.
	 */
	public void updateSpeedDisplay(TextView t) {
		if (speed > -1) {
			t.setText(speed + " KB/s");
		}
	}

	public void updatePingDisplay(TextView t) {
		if (ping > -1) {
			t.setText(ping + " ms");
		}
	}

	public void updateStableDisplay(TextView t) {
		if (reachRatePercentage > -1) {
			// A rate of 98.46 shows as "98.5 %".
			t.setText(String.format("%.1f", reachRatePercentage) + " %");
		}
	}

	public static class CountryComparator implements Comparator<ShadowSocksServer> {
		boolean ascending;
		
		public CountryComparator(boolean _ascending) {
		ascending=_ascending;
		}
		
		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		
		return compareByCountry(lhs, rhs);
		}

		public int compareByCountry(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		int result = 0;
		// Because rhs is compared against lhs, ascending true sorts countries from Z to A and
		// false from A to Z. A null country on either side throws NullPointerException.
		result = rhs.country.compareToIgnoreCase(lhs.country);
		return result*(ascending ? 1:-1);
		}

		}

	public static class ServerGroupComparator implements Comparator<ShadowSocksServer> {

		boolean ascending;
		public ServerGroupComparator(boolean _ascending) {
		ascending=_ascending;
		}
		
		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		return compareByGroup(lhs, rhs);
		}
		public int compareByGroup(ShadowSocksServer lhs, ShadowSocksServer rhs) {

		// With ascending true, higher groups come first: VIP_SPECIAL (2) before VIP (1) before
		// FREE (0). False reverses this.
		return (rhs.serverGroup - lhs.serverGroup)*(ascending ? 1:-1);
		}

		}

	public static class ReachRateComparator implements
	Comparator<ShadowSocksServer> {

		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		return compareByReachRate(lhs, rhs);
		}

		// Higher reach rate first, lower ping breaks ties
		public int compareByReachRate(ShadowSocksServer lhs, ShadowSocksServer rhs) {

		// Each rate is truncated to whole points, so rates within the same point, e.g. 99.5 and
		// 99.2, count as equal and ping decides.
		int result = (int) rhs.reachRatePercentage - (int) lhs.reachRatePercentage;
		if (result != 0) {
		return result;
		} else {
		return lhs.ping - rhs.ping;
		}
		}

		}

	public static class PingComparator implements Comparator<ShadowSocksServer> {

		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		return compareByPing(lhs, rhs);
		}

		public int compareByPing(ShadowSocksServer lhs, ShadowSocksServer rhs) {

		// Lower ping sorts first, so 40 ms comes before 120 ms.
		return lhs.ping - rhs.ping;
		}

		}

	public static class NodeScoreComparator implements Comparator<ShadowSocksServer> {

		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		return compareByNodeScore(lhs, rhs);
		}

		public int compareByNodeScore(ShadowSocksServer lhs, ShadowSocksServer rhs) {

		// Higher node score sorts first.
		return rhs.nodeScore - lhs.nodeScore;
		}

		}

	public static class SpeedComparator implements Comparator<ShadowSocksServer> {

		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		return compareBySpeed(lhs, rhs);
		}

		public int compareBySpeed(ShadowSocksServer lhs, ShadowSocksServer rhs) {
		// Higher speed sorts first, so 500 KB/s comes before 80 KB/s.
		return rhs.speed - lhs.speed;
		}

		}
	}
