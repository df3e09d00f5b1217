/*
 * Keeps a login session, a reseller code and read or notify markers as separate settings entries
 * through MmkvManager, and wraps each backend call as a suspend function that runs a same-named
 * Block function on Dispatchers.IO and returns its Result. isLoggedIn depends only on the stored
 * token, and clearSession blanks the session keys and deletes the subscription entry whose GUID
 * was saved by saveSession. registerOrUpdateSubscription ties a subscription URL to one stored
 * SubscriptionItem and reports its GUID. Announcement read state combines a highest-seen id with a
 * set of individually seen ids. The @Keep data classes are the Gson shapes of the backend's JSON,
 * mapped to snake_case fields through SerializedName.
 */
package com.valnebex.app.pasarguard

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.valnebex.app.dto.entities.SubscriptionItem
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.util.JsonUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Client for the Pasarguard backend: login session, payments, announcements,
 * free tier and support chat. The login session and the fetched subscription
 * are persisted through MmkvManager.
 */
object PasarguardManager {

    /**
     * Each session field has its own key: saveSession writes all five and clearSession blanks
     * them, so a reader sees null before the first login and an empty string after logout.
     */
    private const val PREF_KEY_PHONE = "pref_pasarguard_phone"
    private const val PREF_KEY_TOKEN = "pref_pasarguard_token"
    private const val PREF_KEY_USERNAME = "pref_pasarguard_username"
    private const val PREF_KEY_SUB_URL = "pref_pasarguard_sub_url"
    private const val PREF_KEY_SUB_GUID = "pref_pasarguard_sub_guid"

    /**
     * Reseller code; DEFAULT_RESELLER is used when none is stored.
     */
    private const val PREF_KEY_RESELLER_CODE = "pref_pasarguard_reseller_code"
    /**
     * Fallback returned by getResellerCode whenever the stored code is missing or blank.
     */
    val DEFAULT_RESELLER = "Mkt"

    /**
     * A stored value of "   " counts as blank, so this returns DEFAULT_RESELLER rather than the
     * spaces.
     */
    fun getResellerCode(): String {
        val stored = MmkvManager.decodeSettingsString(PREF_KEY_RESELLER_CODE)
        return if (stored.isNullOrBlank()) DEFAULT_RESELLER else stored
    }

    /**
     * The code is trimmed before it is stored, so " abc " is kept as "abc", and storing a blank
     * code makes getResellerCode fall back to the default again.
     */
    fun setResellerCode(code: String) {
        MmkvManager.encodeSettings(PREF_KEY_RESELLER_CODE, code.trim())
    }

    /** Default backend address. */
    const val DEFAULT_BASE_URL = "https://backend.example"

    /** Active base URL. Not persisted; resets to DEFAULT_BASE_URL on process start. */
    var baseUrl: String = DEFAULT_BASE_URL

    /** Cached branding info. */
    @Volatile
    var cachedBranding: BrandingInfo? = null
        internal set

    /**
     * Any non-blank token counts as logged in, and the empty string that clearSession writes
     * counts as logged out.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    /**
     * These getters read the raw stored value and do no blank check of their own.
     */
    fun getPhone(): String? = MmkvManager.decodeSettingsString(PREF_KEY_PHONE)

    fun getToken(): String? = MmkvManager.decodeSettingsString(PREF_KEY_TOKEN)

    fun getUsername(): String? = MmkvManager.decodeSettingsString(PREF_KEY_USERNAME)

    fun getSubUrl(): String? = MmkvManager.decodeSettingsString(PREF_KEY_SUB_URL)

    fun getSubGuid(): String? = MmkvManager.decodeSettingsString(PREF_KEY_SUB_GUID)

    /**
     * Overwrites all five keys; the subGuid saved here is the one clearSession later uses to
     * delete the stored subscription.
     */
    fun saveSession(
        phone: String,
        token: String,
        username: String,
        subUrl: String,
        subGuid: String
    ) {
        MmkvManager.encodeSettings(PREF_KEY_PHONE, phone)
        MmkvManager.encodeSettings(PREF_KEY_TOKEN, token)
        MmkvManager.encodeSettings(PREF_KEY_USERNAME, username)
        MmkvManager.encodeSettings(PREF_KEY_SUB_URL, subUrl)
        MmkvManager.encodeSettings(PREF_KEY_SUB_GUID, subGuid)
    }

    /**
     * The first four keys are always blanked, while the GUID key and its subscription are touched
     * only when a non-blank GUID is stored.
     */
    fun clearSession() {
        MmkvManager.encodeSettings(PREF_KEY_PHONE, "")
        MmkvManager.encodeSettings(PREF_KEY_TOKEN, "")
        MmkvManager.encodeSettings(PREF_KEY_USERNAME, "")
        MmkvManager.encodeSettings(PREF_KEY_SUB_URL, "")
        // The GUID has to be read before its key is blanked, because it names the subscription
        // entry to remove.
        getSubGuid()?.let {
            if (it.isNotBlank()) {
                MmkvManager.removeSubscription(it)
                MmkvManager.encodeSettings(PREF_KEY_SUB_GUID, "")
            }
        }
    }

    // ---------- API calls ----------

    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Shared client, created on first use.
    internal val httpClient: OkHttpClient by lazy {
        // One lazily built client is shared by every request: 20 s to connect, 25 s to read, 20 s
        // to write, and redirects are followed, including switches between http and https.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Each suspend wrapper moves its blocking Block call onto the IO dispatcher so a caller on the
     * main thread is not held up; here ref is optional and is passed ahead of the phone number.
     */
    suspend fun sendOtp(phoneNumber: String, ref: String? = null): Result<SendOtpResponse> = withContext(Dispatchers.IO) {
            sendOtpBlock(ref, phoneNumber)
        }

    /**
     * Same pattern as sendOtp, with the code passed after the phone number.
     */
    suspend fun verifyOtp(phoneNumber: String, code: String, ref: String? = null): Result<VerifyOtpResponse> = withContext(Dispatchers.IO) {
            verifyOtpBlock(ref, phoneNumber, code)
        }

    suspend fun fetchSummary(): Result<PaymentSummaryResponse> = withContext(Dispatchers.IO) {
            fetchSummaryBlock()
        }

    suspend fun fetchSubscriptionInfo(): Result<SubInfoResponse> = withContext(Dispatchers.IO) {
            fetchSubscriptionInfoBlock()
        }

    suspend fun fetchPackages(): Result<List<RetailPackageItem>> = withContext(Dispatchers.IO) {
            fetchPackagesBlock()
        }

    /**
     * The package id is the Int id of a RetailPackageItem from fetchPackages.
     */
    suspend fun purchasePackage(packageId: Int): Result<String> = withContext(Dispatchers.IO) {
            purchasePackageBlock(packageId)
        }

    suspend fun fetchPaymentInstructions(): Result<CardInstructionsResponse> = withContext(Dispatchers.IO) {
            fetchPaymentInstructionsBlock()
        }

    /**
     * The amount is given in toman as a Long.
     */
    suspend fun createPaymentIntent(amountToman: Long): Result<PaymentIntentResponse> = withContext(Dispatchers.IO) {
            createPaymentIntentBlock(amountToman)
        }

    /**
     * Takes the publicId from a PaymentIntentResponse and reports the intent's status as a plain
     * String.
     */
    suspend fun checkIntentStatus(publicId: String): Result<String> = withContext(Dispatchers.IO) {
            checkIntentStatusBlock(publicId)
        }

    suspend fun fetchAnnouncements(): Result<List<AnnouncementItem>> = withContext(Dispatchers.IO) {
            fetchAnnouncementsBlock()
        }

    /**
     * Read state is kept two ways: a highest-seen id and a set of seen ids stored as strings.
     */
    private const val PREF_KEY_LAST_SEEN_ANNOUNCEMENT_ID = "pref_pasarguard_last_seen_announcement_id"
    private const val PREF_KEY_SEEN_ANNOUNCEMENT_IDS = "pref_pasarguard_seen_announcement_ids"

    /**
     * Returns 0 when nothing is stored, so every positive id counts as newer than the mark.
     */
    fun getLastSeenAnnouncementId(): Int {
        return MmkvManager.decodeSettingsInt(PREF_KEY_LAST_SEEN_ANNOUNCEMENT_ID, 0)
    }

    /**
     * Marks a single announcement as read.
     */
    fun markAnnouncementSeen(id: Int) {
        // The mark only ever rises: with a mark of 7, marking id 5 leaves it at 7 and only adds
        // "5" to the set.
        if (id > getLastSeenAnnouncementId()) {
            MmkvManager.encodeSettings(PREF_KEY_LAST_SEEN_ANNOUNCEMENT_ID, id)
        }
        // A missing set is replaced by a new empty set, and ids are stored as strings because the
        // setting holds a string set.
        val seen = MmkvManager.decodeSettingsStringSet(PREF_KEY_SEEN_ANNOUNCEMENT_IDS) ?: mutableSetOf()
        seen.add(id.toString())
        MmkvManager.encodeSettings(PREF_KEY_SEEN_ANNOUNCEMENT_IDS, seen)
    }

    /**
     * An empty list returns at once and leaves both stored values untouched.
     */
    fun markAllAnnouncementsSeen(list: List<AnnouncementItem>) {
        if (list.isEmpty()) return
        // For ids [3, 9, 4] and a mark of 5, the mark becomes 9 and the set gains "3", "9" and
        // "4".
        val maxId = list.maxOfOrNull { it.id } ?: 0
        if (maxId > getLastSeenAnnouncementId()) {
            MmkvManager.encodeSettings(PREF_KEY_LAST_SEEN_ANNOUNCEMENT_ID, maxId)
        }
        val seen = MmkvManager.decodeSettingsStringSet(PREF_KEY_SEEN_ANNOUNCEMENT_IDS) ?: mutableSetOf()
        list.forEach { seen.add(it.id.toString()) }
        MmkvManager.encodeSettings(PREF_KEY_SEEN_ANNOUNCEMENT_IDS, seen)
    }

    /**
     * Any id at or below the mark counts as seen even if it is not in the set. With a mark of 9,
     * id 4 is seen, while id 12 is seen only if "12" is in the set. Because markAnnouncementSeen
     * raises the mark to the id it is given, reading id 12 also makes every lower id count as
     * seen.
     */
    fun isAnnouncementSeen(id: Int): Boolean {
        if (id <= getLastSeenAnnouncementId()) return true
        return MmkvManager.decodeSettingsStringSet(PREF_KEY_SEEN_ANNOUNCEMENT_IDS)?.contains(id.toString()) == true
    }

    /**
     * Runs on the IO dispatcher and returns the announcement list produced by the Block function.
     */
    suspend fun checkAndNotifyNewAnnouncements(context: Context): List<AnnouncementItem> = withContext(Dispatchers.IO) {
        checkAndNotifyNewAnnouncementsBlock(context)
    }

    /**
     * The default argument is evaluated at each call, so the current stored reseller code is used
     * unless a code is passed in.
     */
    suspend fun fetchBranding(resellerCode: String = getResellerCode()): Result<BrandingInfo> = withContext(Dispatchers.IO) {
        fetchBrandingBlock(resellerCode)
    }

    // ---------- helpers ----------

    /**
     * Saves or updates the subscription entry for [subUrl] and returns its
     * GUID, or empty if none could be found.
     */
    internal fun registerOrUpdateSubscription(subUrl: String): String {
        // An entry matches if it has the session's stored GUID or the same URL. When one matches,
        // its GUID and item are reused. Otherwise a new SubscriptionItem is stored under the
        // session GUID.
        val existing = MmkvManager.decodeSubscriptions()
        val currentGuid = getSubGuid().orEmpty()
        val found = existing.firstOrNull { it.guid == currentGuid || it.subscription.url == subUrl }
        var guidToUse = found?.guid ?: currentGuid
        val subItem = found?.subscription ?: SubscriptionItem()
        // Remarks, URL, enabled and autoUpdate are set on every call, so an existing entry is
        // overwritten with these values.
        subItem.remarks = "اشتراک سرویس"
        subItem.url = subUrl
        subItem.enabled = true
        subItem.autoUpdate = true
        MmkvManager.encodeSubscription(guidToUse, subItem)
        // Without a GUID to return, the subscriptions are read again and the GUID of the entry
        // with the same URL is taken; the result is empty if no entry has that URL.
        if (guidToUse.isEmpty()) {
            val updated = MmkvManager.decodeSubscriptions()
            guidToUse = updated.firstOrNull { it.subscription.url == subUrl }?.guid.orEmpty()
        }
        return guidToUse
    }

    /**
     * Returns the last path segment of the URL, or empty on failure.
     */
    internal fun extractTokenFromSubUrl(url: String): String {
        // Trailing slashes are dropped first, so "a/sub/xyz/" gives "xyz", and a string with no
        // slash comes back whole.
        return try {
            url.trimEnd('/').substringAfterLast('/')
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Parses the body as a JSON object and returns its "detail" value as a string: {"detail":"x"}
     * gives "x". A body that is not an object, lacks the field or fails to parse gives null.
     */
    internal fun parseErrorDetail(jsonStr: String?): String? {
        return try {
            val map = JsonUtil.fromJsonSafe(jsonStr, Map::class.java)
            map?.get("detail")?.toString()
        } catch (e: Exception) {
            null
        }
    }

    // ---------- data classes ----------

    @Keep
    data class SendOtpResponse(
        val success: Boolean = false,
        val message: String? = null,
        val cooldown_seconds: Int? = null,
        val expire_seconds: Int? = null,
        val is_existing: Boolean? = null
    )

    /**
     * SerializedName maps the backend's snake_case is_new and subscription_url onto these
     * properties.
     */
    @Keep
    data class VerifyOtpResponse(
        val success: Boolean = false,
        @SerializedName("is_new") val isNew: Boolean = false,
        val username: String? = null,
        @SerializedName("subscription_url") val subscriptionUrl: String? = null,
        val message: String? = null
    )

    /**
     * Every field is nullable; the counters are Longs.
     */
    @Keep
    data class SubInfoResponse(
        val username: String? = null,
        val status: String? = null,
        val expire: Long? = null,
        @SerializedName("data_limit") val dataLimit: Long? = null,
        @SerializedName("used_traffic") val usedTraffic: Long? = null
    )

    /**
     * Balances default to 0 and each of the four package slots is a separate nullable
     * ActivePackageInfo.
     */
    @Keep
    data class PaymentSummaryResponse(
        @SerializedName("wallet_balance") val walletBalance: Long = 0,
        @SerializedName("usable_balance") val usableBalance: Long = 0,
        @SerializedName("active_package") val activePackage: ActivePackageInfo? = null,
        @SerializedName("queued_package") val queuedPackage: ActivePackageInfo? = null,
        @SerializedName("pending_first_use_package") val pendingFirstUsePackage: ActivePackageInfo? = null,
        @SerializedName("expired_package") val expiredPackage: ActivePackageInfo? = null,
        @SerializedName("referral_code") val referralCode: String? = null,
        @SerializedName("referral_url") val referralUrl: String? = null,
        @SerializedName("web_referral_url") val webReferralUrl: String? = null
    )

    /**
     * Gson reads each byte counter from the primary name or any listed alternate, and writes only
     * the primary name.
     */
    @Keep
    data class ActivePackageInfo(
        val id: Int? = null,
        val name: String? = null,
        val status: String? = null,
        // Byte counters are accepted under alternate field names too.
        @SerializedName(value = "traffic_quota_bytes", alternate = ["traffic_limit_bytes", "quota_bytes"])
        val trafficQuotaBytes: Long = 0,
        @SerializedName(value = "used_traffic_bytes", alternate = ["consumed_bytes"])
        val usedTrafficBytes: Long = 0,
        @SerializedName(value = "remaining_traffic_bytes", alternate = ["remaining_bytes"])
        val remainingTrafficBytes: Long = 0,
        @SerializedName("starts_at") val startsAt: String? = null,
        @SerializedName("expires_at") val expiresAt: String? = null
    )

    /**
     * Reseller branding: app names and social links.
     */
    @Keep
    data class BrandingInfo(
        @SerializedName("reseller_id") val resellerId: Int = 0,
        @SerializedName("app_name_fa") val appNameFa: String = "",
        @SerializedName("app_name_en") val appNameEn: String = "",
        @SerializedName("social_links_enabled") val socialLinksEnabled: Boolean = false,
        @SerializedName("website_url") val websiteUrl: String = "",
        @SerializedName("website_enabled") val websiteEnabled: Boolean = false,
        @SerializedName("instagram_url") val instagramUrl: String = "",
        @SerializedName("instagram_enabled") val instagramEnabled: Boolean = false,
        @SerializedName("telegram_url") val telegramUrl: String = "",
        @SerializedName("telegram_enabled") val telegramEnabled: Boolean = false
    )

    // ---------- Free daily-traffic tier ----------

    suspend fun fetchFreeTierStatus(): Result<FreeTierStatusResponse> = withContext(Dispatchers.IO) {
        // Fetches the free-tier status on the IO dispatcher.
        fetchFreeTierStatusBlock()
    }

    /**
     * Fetches the free-tier node list on the IO dispatcher.
     */
    suspend fun fetchFreeTierNodes(): Result<FreeTierNodesResponse> = withContext(Dispatchers.IO) {
        fetchFreeTierNodesBlock()
    }

    /**
     * Defaults: 500L * 1024 * 1024 = 524,288,000 bytes for the limit and remaining bytes, and
     * 86,400 seconds (24 hours) until reset.
     */
    @Keep
    data class FreeTierStatusResponse(
        val success: Boolean = false,
        val enabled: Boolean = true,
        val phone: String? = null,
        @SerializedName("daily_limit_bytes") val dailyLimitBytes: Long = 500L * 1024 * 1024,
        @SerializedName("used_bytes") val usedBytes: Long = 0,
        @SerializedName("remaining_bytes") val remainingBytes: Long = 500L * 1024 * 1024,
        @SerializedName("seconds_until_reset") val secondsUntilReset: Long = 86_400,
        @SerializedName("is_exhausted") val isExhausted: Boolean = false
    )

    /**
     * One free-tier node entry.
     */
    @Keep
    data class FreeTierNodeItem(
        val id: String = "",
        val name: String = "",
        val protocol: String = "vless",
        val server: String = "",
        val port: Int = 443,
        val uuid: String = "",
        val flow: String = "",
        val security: String = "",
        val sni: String = "",
        val pbk: String = "",
        val sid: String = "",
        val spx: String = "",
        val type: String = "tcp",
        val path: String = "",
        @SerializedName("host_header") val hostHeader: String = "",
        @SerializedName("raw_link") val rawLink: String = ""
    )

    /**
     * nodes defaults to an empty list, and status nests the same shape that fetchFreeTierStatus
     * returns.
     */
    @Keep
    data class FreeTierNodesResponse(
        val success: Boolean = false,
        @SerializedName("is_exhausted") val isExhausted: Boolean = false,
        val status: FreeTierStatusResponse? = null,
        val nodes: List<FreeTierNodeItem> = emptyList()
    )

    /**
     * Unlike most of these classes, every field is non-null with no default value.
     */
    @Keep
    data class RetailPackageItem(
        val id: Int,
        val name: String,
        @SerializedName("retail_price_toman") val retailPriceToman: Long,
        @SerializedName("traffic_quota_bytes") val trafficQuotaBytes: Long,
        @SerializedName("validity_seconds") val validitySeconds: Long
    )

    /**
     * The minimum and maximum amounts are in toman and may be null.
     */
    @Keep
    data class CardInstructionsResponse(
        @SerializedName("destination_type") val destinationType: String? = null,
        @SerializedName("destination_value") val destinationValue: String? = null,
        @SerializedName("destination_label") val destinationLabel: String? = null,
        @SerializedName("bank_name") val bankName: String? = null,
        @SerializedName("account_holder") val accountHolder: String? = null,
        val instructions: String? = null,
        @SerializedName("minimum_amount_toman") val minimumAmountToman: Long? = null,
        @SerializedName("maximum_amount_toman") val maximumAmountToman: Long? = null
    )

    /**
     * publicId is the value that checkIntentStatus takes.
     */
    @Keep
    data class PaymentIntentResponse(
        @SerializedName("public_id") val publicId: String = "",
        @SerializedName("payable_amount_toman") val payableAmountToman: Long = 0,
        @SerializedName("reference_code") val referenceCode: String? = null,
        val status: String? = null,
        @SerializedName("expires_at") val expiresAt: String? = null
    )

    @Keep
    data class PaymentIntentStatusResponse(
        val status: String? = null
    )

    /**
     * The Int id is what the seen-tracking functions compare and store.
     */
    @Keep
    data class AnnouncementItem(
        val id: Int,
        val title: String,
        val content: String,
        @SerializedName("created_at") val createdAt: String? = null,
        @SerializedName("is_pinned") val isPinned: Boolean = false
    )

    // ---------- Support chat ----------

    private const val PREF_KEY_LAST_NOTIFIED_SUPPORT_ID = "pref_pasarguard_last_notified_support_id"

    /**
     * Returns 0 when nothing is stored.
     */
    fun getLastNotifiedSupportId(): Long {
        return MmkvManager.decodeSettingsLong(PREF_KEY_LAST_NOTIFIED_SUPPORT_ID, 0L)
    }

    /**
     * Returns the Boolean result of the MmkvManager write.
     */
    fun setLastNotifiedSupportId(id: Long): Boolean {
        return MmkvManager.encodeSettings(PREF_KEY_LAST_NOTIFIED_SUPPORT_ID, id)
    }

    @Keep
    data class SupportMessagesResponse(
        val enabled: Boolean = true,
        @SerializedName("welcome_message") val welcomeMessage: String = "",
        val messages: List<SupportMessageItem> = emptyList()
    )

    /**
     * The body can arrive as text, message or message_text, so all three are mapped.
     */
    @Keep
    data class SupportMessageItem(
        val id: Long = 0,
        val sender: String = "user",
        // The message body may arrive under any of these names.
        @SerializedName("text") val text: String? = null,
        @SerializedName("message") val message: String? = null,
        @SerializedName("message_text") val messageText: String? = null,
        @SerializedName("created_at") val createdAt: String? = null,
        @SerializedName("attachment_url") val attachmentUrl: String? = null
    ) {
        // First non-blank body field, or empty.
        val displayMessage: String get() = text?.takeIf { it.isNotBlank() }
            ?: message?.takeIf { it.isNotBlank() }
            ?: messageText?.takeIf { it.isNotBlank() }
            ?: ""
        /**
         * Returns the raw createdAt text without formatting, or empty when it is null.
         */
        val displayTime: String get() = createdAt ?: ""
    }

    /**
     * Fetches the support chat on the IO dispatcher.
     */
    suspend fun fetchSupportMessages(): Result<SupportMessagesResponse> = withContext(Dispatchers.IO) {
        fetchSupportMessagesBlock()
    }

    /**
     * Returns the list of support messages produced by the Block function.
     */
    suspend fun checkAndNotifySupportReplies(context: Context): List<SupportMessageItem> = withContext(Dispatchers.IO) {
        checkAndNotifySupportRepliesBlock(context)
    }

    /**
     * fileName is optional and is passed ahead of the image bytes to the Block function.
     */
    suspend fun uploadSupportImage(imageBytes: ByteArray, fileName: String = "screenshot.jpg"): Result<String> = withContext(Dispatchers.IO) {
        uploadSupportImageBlock(fileName, imageBytes)
    }

    /**
     * The attachment URL is optional and defaults to null.
     */
    suspend fun sendSupportMessage(text: String, attachmentUrl: String? = null): Result<Boolean> = withContext(Dispatchers.IO) {
        sendSupportMessageBlock(text, attachmentUrl)
    }
}
