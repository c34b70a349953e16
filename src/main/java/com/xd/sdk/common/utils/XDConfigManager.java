/*
 * Holds process-wide SDK configuration in one lazily created singleton: a local config parsed from
 * an assets JSON file, overlaid with values from a server config that is fetched at init or read
 * from the local cache. init must run first so the channel and package type are recorded and the
 * fetch starts. The listener is called once the fetch succeeds or fails, after the overlay has
 * been applied. Getters then read the merged state, and getXdConfig rebuilds it from assets plus
 * the cached server config if the local config was never loaded.
 */
package com.xd.sdk.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.RegionType;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.config.TDSConfig;
import com.xd.sdk.common.config.XDGServerConfig;
import com.xd.sdk.common.data.model.InitParams;
import com.xd.sdk.common.data.model.PackageType;
import com.xd.sdk.common.entities.AntiConfig;
import com.xd.sdk.common.entities.PaymentMethodConfig;
import com.xd.sdk.common.net.Api;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class XDConfigManager {

	/**
	 * volatile so the double-checked lookup in getInstance never sees a partly built instance from
	 * another thread.
	 */
	private volatile static XDConfigManager instance = null;

	private XDConfig xdConfig;
	private boolean isXD;
	// 初始化时使用的渠道
	private String initChannel;
	private PackageType initPackageType;
	// 是否禁用webview预加载功能
	private boolean disableWebPreload;

	/**
	 * Kept as one final list that is replaced in place, so callers holding the reference from
	 * getPaymentMethodConfigs see later updates; its order is by descending weight.
	 */
	private final List<PaymentMethodConfig> paymentMethodConfigs = new ArrayList<>();

	// AntiConfig默认值
	private AntiConfig antiConfig = new AntiConfig();
	// 获取OAID使用的key
	private String themisOAIDKey = "device_id4";
	// 获取OAID的超时时间
	private long themisTimeout = 5000L;
	// OAID证书
	private String oAIDCert = null;

	public static XDConfigManager getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both passed the outer one from creating two instances.
		if (null == instance) {
			synchronized (XDConfigManager.class) {
				if (null == instance) {
					instance = new XDConfigManager();
				}
			}
		}

		return instance;
	}

	private XDConfigManager() {
	}

	/**
	 * Loads the local config synchronously before the network request, so getters have local
	 * values while the fetch is in flight; server values overwrite some fields later.
	 */
	public void init(Context context, InitParams initParams, IConfigLoadedListener listener) {
		String configJson = FileUtils.getJsonFromAssetsFile(context, EnvHelper.getConfigFileName());
		xdConfig = GsonUtils.json2Obj(configJson, XDConfig.class);
		this.initChannel = initParams.getChannelName();
		this.initPackageType = initParams.getPackageType();

		fetchServerConfig(listener);
	}

	/**
	 * xdConfig为空时重新读取本地配置，并应用缓存的服务端配置
	 * @return XDConfig
	 */
	public XDConfig getXdConfig() {
		// Covers calls made before init: it reloads from assets through the app context and
		// overlays the last cached server config, which may be null.
		if (xdConfig == null) {
			String configJson = FileUtils.getJsonFromAssetsFile(LifeUtil.getApp(), EnvHelper.getConfigFileName());
			xdConfig = GsonUtils.json2Obj(configJson, XDConfig.class);
			updateXDConfigByServerConfig(LocalCacheManager.getServerConfigCache());
		}
		return xdConfig;
	}

	public String getXDClientId() {
		return getXdConfig().clientId;
	}

	public RegionType getRegionType() {
		return getXdConfig().getRegionType();
	}

	public String getInitChannel() {
		// A null or empty channel is stored as an empty string, so callers never get null.
		if (TextUtils.isEmpty(this.initChannel)) {
			this.initChannel = "";
		}
		return this.initChannel;
	}

	public PackageType getInitPackageType() {
		return null == this.initPackageType ? PackageType.Normal : this.initPackageType;
	}

	public boolean isRegionTypeCN() {
		XDConfig config = getXdConfig();
		// A null config counts as CN, so CN is the default when the assets file yields nothing.
		return config == null || config.getRegionType() == RegionType.CN;
	}

	public List<PaymentMethodConfig> getPaymentMethodConfigs() {
		return paymentMethodConfigs;
	}

	/**
	 * Merges a server config into local state. appId, serverRegion, the bind entries and the flags
	 * are copied even when empty, while URLs, whitelist, OAID key, cert and timeout replace
	 * current values only when the server gives a non-empty or positive value. A null server
	 * config changes nothing except the default whitelist below.
	 */
	private void updateXDConfigByServerConfig(XDGServerConfig xdgServerConfig) {
		if (xdgServerConfig != null) {
			TDSConfig tdsConfig = xdgServerConfig.getConfigs();
			if (tdsConfig != null) {
				if (null != xdConfig) {
					xdConfig.appId = tdsConfig.appId;
					xdConfig.serverRegion = tdsConfig.region;
					if (!TextUtils.isEmpty(tdsConfig.reportUrl)) {
						xdConfig.reportUrl = tdsConfig.reportUrl;
					}
					if (!TextUtils.isEmpty(tdsConfig.logoutUrl)) {
						xdConfig.logoutUrl = tdsConfig.logoutUrl;
					}
					if (!TextUtils.isEmpty(tdsConfig.webPayUrl)) {
						xdConfig.webPayUrl = tdsConfig.webPayUrl;
					}
					xdConfig.bindEntryList = tdsConfig.bindEntryList;
					xdConfig.bindEntriesConfig = tdsConfig.bindEntriesConfig;
					xdConfig.enableTapPostAuth = tdsConfig.enableTapPostAuth;
					xdConfig.enableDouYinCPS = tdsConfig.enableDouYinCPS;
					xdConfig.enableDouYinCPSReport = tdsConfig.enableDouYinCPSReport;

					if (tdsConfig.webWhiteList != null && !tdsConfig.webWhiteList.isEmpty()) {
						xdConfig.webWhiteList = tdsConfig.webWhiteList;
					}
				}

				// Update local payment config.
				List<PaymentMethodConfig> configs = tdsConfig.paymentMethodConfigs;
				if (configs != null) {
					// IMPORTANT: Sort configs by weight, big value first.
					if (configs.size() > 1) {
						Collections.sort(configs, new Comparator<PaymentMethodConfig>() {
							@Override
							public int compare(PaymentMethodConfig o1, PaymentMethodConfig o2) {
								// Arguments are swapped to sort in descending order: weights 1, 5,
								// 3 become 5, 3, 1.
								return Integer.compare(o2.getWeight(), o1.getWeight());
							}
						});
					}
					// Only runs when the server sent a list; a null list keeps the previous
					// payment configs, while an empty list clears them.
					paymentMethodConfigs.clear();
					paymentMethodConfigs.addAll(configs);
				}
				isXD = tdsConfig.isXD;

				// Update antiConfig.
				if (tdsConfig.antiConfig != null) {
					antiConfig = tdsConfig.antiConfig;
					if (EnvHelper.isLogDebuggable()) {
						XDLogger.d("AntiConfig: " + antiConfig);
					}
				}

				disableWebPreload = tdsConfig.disableWebPreload;

				// 获取OAID使用的key
				if (!TextUtils.isEmpty(tdsConfig.themisOAIDKey)) {
					themisOAIDKey = tdsConfig.themisOAIDKey;
				}
				// 获取OAID的超时时间
				if (tdsConfig.themisTimeOut > 0L) {
					themisTimeout = tdsConfig.themisTimeOut;
				}
				// OAID证书
				if (!TextUtils.isEmpty(tdsConfig.oAIDCert)) {
					oAIDCert = tdsConfig.oAIDCert;
				}
			}
		}
		// 如果没有配置webWhiteList，使用默认的白名单
		if (null != xdConfig &&	null == xdConfig.webWhiteList) {
			List<String> list = new ArrayList<>(2);
			list.add("vendor-cn.example");
			list.add("vendor-global.example");
			xdConfig.webWhiteList = list;
		}
	}

	public String getCountryOrRegion() {
		// Resolution order is an environment override, then the server region, then a fallback
		// from the region type; e.g. both empty with a CN region type yields "CN", and any other
		// type yields "DF".
		String region = EnvHelper.getTargetCountryOrRegion();
		if (TextUtils.isEmpty(region)) {
			region = getXdConfig().serverRegion;
		}
		if (TextUtils.isEmpty(region)) {
			region = isRegionTypeCN() ? "CN" : "DF";
		}

		return region;
	}

	public boolean isXD() {
		return isXD;
	}

	public boolean isDisableWebPreload() {
		return disableWebPreload;
	}

	public String getWebPreloadUrl() {
		if (isRegionTypeCN()) {
			return "https://preload.vendor-cn.example/r/versions.html";
		}
		return "https://preload.vendor-global.example/r/versions.html";
	}

	public AntiConfig getAntiConfig() {
		return antiConfig;
	}

	public String getThemisOAIDKey() {
		return themisOAIDKey;
	}

	public long getThemisTimeout() {
		return themisTimeout;
	}

	public String getOAIDCert() {
		return oAIDCert;
	}

	/**
	 * The request runs on the IO scheduler and the callbacks run on the main thread, so the merge
	 * and the listener call happen there.
	 */
	private void fetchServerConfig(IConfigLoadedListener listener) {
		Api.getInstance().getCommonApiService().fetchTDSCoreConfig()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new NetRespObserver<>(new OnNetReqResultListener<XDGServerConfig>() {
					@Override
					public void onSuccess(XDGServerConfig config) {
						// A null body still counts as loaded: the listener fires without any merge
						// or caching.
						if (config != null) {
							updateXDConfigByServerConfig(config);
							LocalCacheManager.saveServerConfig(config);
						}
						listener.onConfigLoaded();
					}

					@Override
					public void onFailure(int code, XDGError error) {
						// On failure the last cached server config is applied instead, so an
						// offline start still gets earlier server values if any were saved.
						updateXDConfigByServerConfig(LocalCacheManager.getServerConfigCache());
						listener.onConfigLoaded();
					}
				}));
	}

	public interface IConfigLoadedListener {
		// 配置已加载完成
		void onConfigLoaded();
	}
}
