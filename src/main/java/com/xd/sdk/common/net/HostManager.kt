/*
 * Keeps an ordered list of candidate API hosts, a primary and a backup from ApiEndpoint, each with
 * a mutable weight, and hands out the top-ranked one. init fills and sorts the list once.
 * getPollBaseUrl re-sorts the list, records the winner as the current host and returns it after
 * applying any replacement pair from the companion map. reduceHostWeight and resetHostWeight then
 * change only that current host's weight, so the next poll may switch hosts. init must run before
 * either getter, because both read index 0.
 */
package com.xd.sdk.common.net

import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.NetworkUtils
import com.xd.sdk.common.utils.XDLogger

import java.util.Arrays
import java.util.Comparator
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.LazyThreadSafetyMode

/**
 *  Host管理类，负责动态Host下发及顺序调整
 */
class HostManager {
  private var initialized: Boolean = false
  private var currentHost: String? = null
  private var xdBizBaseUrl: String? = null
  // 候选Host顺序列表，系统默认Host权重初始指定为0
  private val hostPriorityList: CopyOnWriteArrayList<HostInfo> = CopyOnWriteArrayList()
  // 排序比较器
  private val hostComparator: Comparator<HostInfo> = Comparator { o1, o2 ->
    // 优先比较权重值
    if (o1.weight == o2.weight) {
      // 权重相同且均为系统默认指定时，比较defaultOrder
      if (o1.isPrimary && o2.isPrimary) {
        // When both hosts are primary, they sort by ascending defaultOrder, so after the reverse
        // in sortHost the larger defaultOrder comes first.
        o1.defaultOrder - o2.defaultOrder
      } else if (o1.isPrimary) { // o1为系统默认指定，优选使用o1
        // Returning 1 ranks the primary above the other host. After the reverse, a primary at
        // weight 0 therefore precedes the backup at weight 0.
        1
      } else if (o2.isPrimary) { // o2为系统默认指定，优选使用o2
        -1
      } else { // 非系统默认指定，无法比较defaultOrder，使用权重默认排序即可
        o1.weight - o2.weight
      }
    } else {
      // 权重不同，使用权重默认排序即可
      o1.weight - o2.weight
    }
  }

  @Synchronized
  fun init() {
    if (initialized) return
    // 系统指定主Host，基础权重为0
    hostPriorityList.add(HostInfo(ApiEndpoint.MAJOR.getByRegionType(), true, 0))
    // 系统Host默认作为备用Host，基础权重为0
    hostPriorityList.add(HostInfo(ApiEndpoint.BACKUP.getByRegionType(), false, 0))
    // 排序获得首选Host
    sortHost()
    initialized = true
  }

  /**
   * 重置当前Host权重值为默认值
   */
  fun resetHostWeight() {
    getCurrentHostInfo()?.resetWeight()
  }

  /**
   * 降低当前使用的Host的权重值
   */
  fun reduceHostWeight() {
    // 当前网络不可用时跳过
    if (!NetworkUtils.isNetworkAvailable(LifeUtil.getApp())) return
    // This does nothing until getPollBaseUrl has set currentHost. For example, the primary
    // dropping from 0 to -1 lets the backup at 0 lead the next poll.
    getCurrentHostInfo()?.let {
      if (EnvHelper.isLogDebuggable()) {
        XDLogger.d("$TAG ---- reduce HostWeight: $it")
      }
      it.reduceWeight()
    }
  }

  fun isContainsDynamicHostUrl(requestHost: String): Boolean {
    for (hostInfo in hostPriorityList) {
      // The match is a substring match, so a bare host name matches a full base URL.
      if (hostInfo.baseUrl.contains(requestHost)) return true
    }
    return false
  }

  /**
   * 轮询时将Host排序后返回优先级最高的Host，并记录为当前Host
   */
  @Synchronized
  fun getPollBaseUrl(): String {
    sortHost()
    val baseUrl = hostPriorityList[0].baseUrl
    val host = getReplacedHost(baseUrl)
    // The unreplaced URL is stored so that getCurrentHostInfo can match it against baseUrl.
    currentHost = baseUrl
    if (EnvHelper.isLogDebuggable()) {
      XDLogger.d("$TAG ---- getPollBaseUrl: ${Arrays.toString(hostPriorityList.toArray())}")
    }
    return host
  }

  /**
   * 获取XD业务Host，首次获取后缓存
   */
  @Synchronized
  fun getXDBaseUrl(): String {
    // The value is cached on the first call, so later weight changes or re-sorts never alter it.
    return xdBizBaseUrl ?: getReplacedHost(hostPriorityList[0].baseUrl).also { xdBizBaseUrl = it }
  }

  /**
   * Host排序
   */
  @Synchronized
  private fun sortHost() {
    // 先复制到本地排序，再清空并重新添加已排序的数据
    val localCopy = ArrayList(hostPriorityList).apply {
      sortWith (hostComparator)
      // The comparator orders from lowest to highest, and reversing puts the highest weight first.
      reverse()
    }
    hostPriorityList.clear()
    hostPriorityList.addAll(localCopy)
  }

  private fun getCurrentHostInfo(): HostInfo? {
    for (hostInfo in hostPriorityList) {
      if (hostInfo.baseUrl == currentHost) {
        return hostInfo
      }
    }
    return null
  }

  inner class HostInfo constructor(val baseUrl: String, val isPrimary: Boolean, val defaultOrder: Int) {
    var weight: Int = 0
      private set

    fun reduceWeight() {
      if (weight > Integer.MIN_VALUE) --weight
    }

    fun resetWeight() {
      this.weight = 0
    }

    override fun toString(): String {
      return "HostInfo(baseUrl='$baseUrl', primary=$isPrimary, defaultOrder=$defaultOrder, weight=$weight)"
    }

  }

  // 动态下发的Host替换对
  companion object {
    private const val TAG = "HostManager"
    /**
     * The map lives in the companion, so every HostManager instance shares it.
     */
    private val hostMap: HashMap<String, String> by lazy {
      HashMap()
    }

    @JvmStatic
    fun addReplacedHostPair(originalHost: String, newHost: String) {
      hostMap[originalHost] = newHost
    }

    @JvmStatic
    fun getReplacedHost(originalHost: String): String {
      var replacedHost = originalHost
      // originalHost is returned unchanged when no pair is registered for it.
      if (hostMap.isNotEmpty() && hostMap.containsKey(originalHost)) {
        replacedHost = hostMap[originalHost] ?: replacedHost
      }
      return replacedHost
    }

    @JvmStatic
    fun removeReplacedHostPair(originalHost: String) {
      hostMap.remove(originalHost)
    }

    @JvmStatic
    fun clearReplacedHostPair() {
      hostMap.clear()
    }

    @JvmStatic
    val instance: HostManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      HostManager()
    }
  }

}
