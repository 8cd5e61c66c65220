/*
 * Backs the server list by building a complete row view for each ShadowSocksServer as it is added,
 * with flag, number, name, tier badge and speed, ping and stability values. Each row is kept in
 * itemViews, keyed by the server's hashCode, and getView, selection highlighting and
 * findViewInItem all read from it. Sorting reorders AioConfig.servers in place, clears the adapter
 * and re-adds everything, so rows are rebuilt and renumbered, with the optional China-only filter
 * applied on each add. setActivity must be called before clicks or delayed updates.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerListAdapter extends ArrayAdapter implements android.widget.AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemSelectedListener {
	/**
	 * The hashCode of the last clicked server, used to clear its highlight when another row is
	 * clicked. It starts at 0.
	 */
	int lastSelectedKey;
	int selectedPosition;
	/**
	 * Counts rows added since the last clear and gives the next row its "# n" label, so the first
	 * row after a clear reads "# 1".
	 */
	int displayedCount;
	/**
	 * Bundled flag drawables keyed by lower-case country code, filled once in the constructor.
	 */
	final Map<String, Integer> flagResources = new HashMap<String, Integer>();
	final Map<Integer, View> itemViews = new HashMap<Integer, View>();
	LayoutInflater inflater;
	private final Object lock = new Object();
	private boolean groupSortToggled;
	private boolean countrySortToggled;
	private AioActivity activity;
	/**
	 * Fallback base for flags that have neither a resource-server entry nor a bundled drawable. It
	 * is replaced by the resource server's defaultUrl when that is set and non-empty.
	 */
	private String flagBaseUrl = "http://flags.example/img/cn/";
	/**
	 * Set once the resource server has been requested, so a null answer is not requested again.
	 */
	public boolean resLoaded = false;
	public boolean needsRefresh = false;
	Typeface typeface;
	AioResServer resServer;

	@Override
	public void add(Object server) {
		addServer((ShadowSocksServer) server);
	}

	/**
	 * The array must really be a ShadowSocksServer[], or the cast throws; an Object[] that merely
	 * holds servers is not enough.
	 */
	@Override
	public void addAll(Object[] servers) {
		addServers((ShadowSocksServer[]) servers);
	}

	@Override
	public Object getItem(int idx) {
		return this.getServer(idx);
	}

	public ServerListAdapter(Context context, int resource) {
		super(context, resource);
		this.inflater = LayoutInflater.from(context);
		// Probes every platform locale's country for a drawable named flag_<code>. For example,
		// "DE" becomes "de" and is kept only if flag_de exists, since getIdentifier returns 0
		// otherwise.
		for (Locale loc : Locale.getAvailableLocales()) {
			String code = loc.getCountry().toLowerCase(Locale.getDefault());
			String pkg = getContext().getResources().getResourcePackageName(R.string.app_name);
			int resId = getContext().getResources().getIdentifier("flag_" + code, "drawable", pkg);
			if (resId != 0) {
				flagResources.put(code, resId);
			}
		}
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
	}

	public ShadowSocksServer getServer(int position) {
		return (ShadowSocksServer) super.getItem(position);
	}

	private int getFlagResource(String country) {
		Integer resId = flagResources.get(country);
		return resId != null ? resId : 0;
	}

	/**
	 * Ignores convertView and returns the row that bindServerView prebuilt for that position's
	 * server; every add path in this class builds that row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return itemViews.get(getServer(position).hashCode());
	}

	public void addServer(ShadowSocksServer server) {
		super.add(server);
		bindServerView(server);
	}

	/**
	 * Builds one complete row and stores it under the server's hashCode. It runs once per added
	 * server, after the item is added, so row numbers follow list order.
	 */
	private void bindServerView(ShadowSocksServer server) {
		final View item = inflater.inflate(R.layout.ovpn_server_item_layout, null);
		final ImageView flagImage = (ImageView) item.findViewById(R.id.imageView1);
		
		// The resource server is fetched only once
		if (resServer == null && !resLoaded) {
			resLoaded = true;
			resServer = AppConfig.instance.getResServer();
		}

		if (resServer != null && resServer.defaultUrl != null && !resServer.defaultUrl.equals("")) {
			flagBaseUrl = resServer.defaultUrl;
		}
		// Flags are looked up in this order: the resource server's flag map (cdnUrl plus mapped
		// name plus ".png"), then a bundled drawable, then flagBaseUrl plus the country as given.
		// Remote loads show flag_uns until the image arrives.
		if (resServer != null && resServer.flags.containsKey(server.country.toLowerCase())) {
			com.squareup.picasso.Picasso.with(getContext()).load(resServer.cdnUrl + resServer.flags.get(server.country.toLowerCase()) + ".png").placeholder(R.drawable.flag_uns)
					.into(flagImage);
		} else {
			int resId = getFlagResource(server.country.toLowerCase());
			if (resId != 0) {
				flagImage.setImageResource(resId);
			} else {
				com.squareup.picasso.Picasso.with(getContext()).load(flagBaseUrl + server.country + ".png").placeholder(R.drawable.flag_uns).into(flagImage);
			}
		}
		TextView serverNumber = (TextView) item.findViewById(R.id.serverNumber);
		serverNumber.setText("# " + (1 + this.displayedCount));
		TextView serverName = (TextView) item.findViewById(R.id.serverDisplayName);
		serverName.setTypeface(typeface);
		serverName.setText(server.displayName);
		LinearLayout budgetLayout = (LinearLayout) item.findViewById(R.id.budgetLayout);
		BudgetTextView budgetView = BudgetTextView.inflateForTier(this.inflater, budgetLayout, server.serverGroup);
		budgetLayout.addView(budgetView);
		TextView speedValue = (TextView) item.findViewById(R.id.speedValue);
		speedValue.setTypeface(typeface);
		server.updateSpeedDisplay(speedValue);
		TextView pingValue = (TextView) item.findViewById(R.id.pingValue);
		pingValue.setTypeface(typeface);
		server.updatePingDisplay(pingValue);
		TextView stabilityValue = (TextView) item.findViewById(R.id.stableValue);
		stabilityValue.setTypeface(typeface);
		server.updateStableDisplay(stabilityValue);
		itemViews.put(server.hashCode(), item);
		++this.displayedCount;
	}

	@Override
	public void addAll(Collection collection) {
		// Read once per call, so changing the setting affects only servers added afterwards, or
		// all of them after the next re-sort.
		boolean onlyCn = AppConfig.instance.isOnlyShowCn();
		// Filtered on a copy, so the caller's list (often AioConfig.servers) keeps every row.
		collection = new ArrayList(collection);
		Iterator it = collection.iterator();
		while (it.hasNext()) {
			ShadowSocksServer server = (ShadowSocksServer) it.next();
			if (onlyCn && !server.isCn()) {
				it.remove();
			}
		}

		// Items go into the base adapter before their rows are built, and in the same order, so "#
		// n" labels match list positions.
		super.addAll(collection);

		for (Object obj : collection) {
			bindServerView((ShadowSocksServer) obj);
		}
	}

	public void addServers(ShadowSocksServer... servers) {
		if (servers == null || servers.length == 0) {
			return;
		}

		List list = new ArrayList();
		for (int i = 0; i < servers.length; ++i) {
			list.add(servers[i]);
		}
		addAll(list);
	}

	@Override
	public void clear() {
		super.clear();
		itemViews.clear();
		this.displayedCount = 0;
	}

	public void scheduleDelayedUpdate() {
		// When the activity is not active, no refresh is scheduled.
		if (!activity.isActive) {
			return;
		}

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				AioConfig.showCacheServers(activity);
			}
		}, 1500);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The old row is cleared and the new one highlighted before the server is passed to the
		// activity. Clicking the same row again simply re-highlights it.
		int key = getServer(position).hashCode();
		updateSelection(this.lastSelectedKey, key);
		this.lastSelectedKey = key;
		this.selectedPosition = position;
		activity.setServer(getServer(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Each button alternates direction. The first group click uses mode 10 (ascending flag true)
	 * and the next uses 0; country alternates between 11 and 1. Clicks are ignored while a speed
	 * test runs.
	 */
	public class SortButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (AppConfig.aioActivity.warnIfSpeedTestRunning()) {
				return;
			}
			if (v.getId() == R.id.sortByGroupButton) {
				applySortMode(groupSortToggled ? 0 : 10);
				groupSortToggled = !groupSortToggled;
			} else if (v.getId() == R.id.sortByCountryButton) {
				applySortMode(countrySortToggled ? 1 : 11);
				countrySortToggled = !countrySortToggled;
			}
		}
	}

	public void setActivity(AioActivity aioActivity) {
		this.activity = aioActivity;
	}

	/**
	 * Resets the previous row to transparent with the accent number colour and highlights the new
	 * one. Either key may have no row, as on the first click.
	 */
	private void updateSelection(int oldKey, int newKey) {
		View oldSelection = itemViews.get(oldKey);
		if (oldSelection != null) {
			oldSelection.setBackgroundColor(Color.TRANSPARENT);
			((TextView)oldSelection.findViewById(R.id.serverNumber)).setTextColor(0xFF33B5E5);
		}
		View newSelection = itemViews.get(newKey);
		if (newSelection != null) {
			newSelection.setBackgroundColor(0xFFB2CB3A);
			((TextView)newSelection.findViewById(R.id.serverNumber)).setTextColor(getContext().getResources().getColor(R.color.disabled_black));
		}
		notifyDataSetChanged();
	}

	public View findViewInItem(int position, int id) {
		return itemViews.get(getServer(position).hashCode()).findViewById(id);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinner position 0 is treated as a heading and ignored. Positions 1 to 4 map to sort
		// modes 2 to 5: speed, ping, load and stability.
		if (!AppConfig.aioActivity.warnIfSpeedTestRunning()) {
			if (position == 0) {
				return;
			}

			if (position == 1) {
				applySortMode(2);
			} else if (position == 2) {
				applySortMode(3);
			} else if (position == 3) {
				applySortMode(4);
			} else if (position == 4) {
				applySortMode(5);
			}
			this.notifyDataSetChanged();
		}
	}

	public void applySortMode(int sortType) {
		switch (sortType) {
		case 0:
			sortByGroup(false);
			break;
		case 1:
			sortByCountry(false);
			break;
		case 2:
			sortBySpeed();
			break;
		case 3:
			sortByPing();
			break;
		case 4:
			sortByLoad();
			break;
		case 5:
			sortByStability();
			break;
		case 10:
			sortByGroup(true);
			break;
		case 11:
			sortByCountry(true);
			break;
		}
		AppConfig.instance.setLastSortType(sortType);
	}

	private void sortAndReload(Comparator<ShadowSocksServer> comparator) {
		// Sorts the shared AioConfig.servers list in place, so every other reader of that list
		// sees the new order. addAll then copies the list before filtering.
		Collections.sort(AioConfig.servers, comparator);
		clear();
		addAll(AioConfig.servers);
	}

	public void sortBySpeed() {
		ShadowSocksServer.SpeedComparator comparator = new ShadowSocksServer.SpeedComparator();
		// Holding lock keeps two sorts from interleaving their clear and re-add.
		synchronized (lock) {
			sortAndReload(comparator);
		}
	}
	
	public void sortByStability() {
		ShadowSocksServer.NodeScoreComparator comparator = new ShadowSocksServer.NodeScoreComparator();
		synchronized (lock) {
			sortAndReload(comparator);
		}
	}

	public void sortByPing() {
		ShadowSocksServer.PingComparator comparator = new ShadowSocksServer.PingComparator();
		synchronized (lock) {
			sortAndReload(comparator);
		}
	}

	public void sortByLoad() {
		ShadowSocksServer.ReachRateComparator comparator = new ShadowSocksServer.ReachRateComparator();
		synchronized (lock) {
			sortAndReload(comparator);
		}
	}

	public void sortByCountry(boolean asc) {
		ShadowSocksServer.CountryComparator comparator = new ShadowSocksServer.CountryComparator(asc);
		synchronized (lock) {
			sortAndReload(comparator);
		}
	}

	public void sortByGroup(boolean asc) {
		ShadowSocksServer.ServerGroupComparator comparator = new ShadowSocksServer.ServerGroupComparator(asc);
		synchronized (lock) {
			sortAndReload(comparator);
		}
	}
}
