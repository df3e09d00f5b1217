// Stand-in for the Pasarguard panel backend (sign-in by SMS code, wallet and packages, card payments,
// announcements, free tier, support chat, branding), a hosted service that can't be had here.
// A small HTTP server on 127.0.0.1 with in-memory state, answering only the calls in
// com.valnebex.app.pasarguard. The sign-in code goes to its log (stdout and [log]) instead of an SMS.
// Whoever starts it sets its state: the fields below, [reply] for support's answers, [markPaid] for a
// paid intent, [useFree] for free-tier traffic. Started alone by main() (stubs/backend/README.md).
package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class PasarguardBackend(port: Int = 0) {
    data class Pkg(val id: Int, val name: String, val priceToman: Long, val quotaBytes: Long, val validitySeconds: Long)
    data class Announcement(val id: Int, val title: String, val content: String, val pinned: Boolean = false)
    data class Brand(val id: Int, val nameFa: String, val nameEn: String, val website: String = "", val instagram: String = "", val telegram: String = "")

    class User(val phone: String, val token: String, val username: String, val ref: String, var wallet: Long) {
        var active: Pkg? = null
        var activatedAt = 0L
        var usedBytes = 0L
        var freeUsed = 0L
        var freeDay: LocalDate = LocalDate.now(ZoneOffset.UTC)
        val messages = mutableListOf<Map<String, Any?>>()
    }

    private class Intent(val token: String, val amount: Long, var status: String = "pending")
    private class Fail(val code: Int, detail: String) : Exception(detail)
    private class Reply(val code: Int, val body: Any?, val headers: Map<String, String> = emptyMap(), val type: String = "application/json; charset=utf-8")

    /** vless:// links each user's subscription serves. */
    val servers = CopyOnWriteArrayList<String>()
    /** vless:// links of the free tier's nodes. */
    val freeNodes = CopyOnWriteArrayList<String>()
    val packages = CopyOnWriteArrayList<Pkg>()
    val announcements = CopyOnWriteArrayList<Announcement>()
    /** Branding by reseller code. */
    val brands = HashMap<String, Brand>()
    /** Wallet of a new user, in toman. */
    var startBalance = 0L
    var dailyFreeBytes = 500L * 1024 * 1024
    var otpCooldownSeconds = 60L
    var welcomeMessage = "سلام! پیام خود را بنویسید."
    var cardNumber = "6037990000000000"
    var cardHolder = "پشتیبانی"
    var bankName = "ملی"
    var minAmount = 10_000L
    var maxAmount = 50_000_000L
    /** Every log line, the sign-in codes among them. */
    val log = CopyOnWriteArrayList<String>()

    val users = HashMap<String, User>()
    private val otps = HashMap<String, Pair<String, Long>>()
    private val intents = HashMap<String, Intent>()
    private val uploads = HashMap<Long, Pair<ByteArray, String>>()
    private var nextId = 1L
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex -> handle(ex) }
    }
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start(); say("listening on $baseUrl") }
    fun stop() = server.stop(0)

    /** The latest code sent to [phone], read back from the log. */
    fun codeFromLog(phone: String): String? =
        log.lastOrNull { it.startsWith("OTP $phone ") }?.substringAfterLast(' ')

    /** A message from support to the user holding [token]. */
    @Synchronized fun reply(token: String, text: String, attachmentUrl: String? = null) {
        users.getValue(token).messages += message("support", text, attachmentUrl)
    }

    /** Marks an intent paid and credits its amount to the wallet. */
    @Synchronized fun markPaid(publicId: String) {
        val intent = intents.getValue(publicId)
        if (intent.status != "paid") users.getValue(intent.token).wallet += intent.amount
        intent.status = "paid"
    }

    /** Counts [bytes] of free-tier traffic against today's quota. */
    @Synchronized fun useFree(token: String, bytes: Long) {
        freeToday(users.getValue(token)).freeUsed += bytes
    }

    private fun say(line: String) {
        log += line
        println("[pasarguard] $line")
    }

    @Synchronized private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex.requestMethod, ex.requestURI, ex.requestHeaders.getFirst("Content-Type").orEmpty(), ex.requestBody.readBytes())
        } catch (e: Exception) {
            Reply((e as? Fail)?.code ?: 500, mapOf("detail" to e.message))
        }
        say("${ex.requestMethod} ${ex.requestURI.path} -> ${reply.code}")
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, uri: URI, contentType: String, body: ByteArray): Reply {
        val path = uri.path.trimEnd('/')
        when ("$method $path") {
            "POST /api/web/auth/send-otp" -> return Reply(200, sendOtp(json(body)))
            "POST /api/web/auth/verify-otp" -> return Reply(200, verifyOtp(json(body)))
            "GET /api/web/auth/branding" -> return Reply(200, branding(query(uri)["ref"].orEmpty()))
        }
        val parts = path.trim('/').split('/')
        if (method == "GET" && parts.size == 2 && parts[0] == "uploads") {
            val (bytes, type) = uploads[parts[1].toLongOrNull()] ?: throw Fail(404, "فایل یافت نشد.")
            return Reply(200, bytes, type = type)
        }
        if (parts.size < 2 || parts[0] != "sub") throw Fail(404, "Not Found")
        val user = users[parts[1]] ?: throw Fail(404, "اشتراک یافت نشد.")
        val rest = parts.drop(2).joinToString("/")
        return when {
            method == "GET" && rest == "" -> subscription(user)
            method == "GET" && rest == "info" -> Reply(200, info(user))
            method == "GET" && rest == "payments/summary" -> Reply(200, summary(user))
            method == "GET" && rest == "retail/packages" -> Reply(200, packages.map(::packageJson))
            method == "POST" && rest.matches(Regex("retail/packages/\\d+/purchase")) -> Reply(200, purchase(user, parts[4].toInt()))
            method == "GET" && rest == "payments/instructions" -> Reply(200, instructions())
            method == "POST" && rest == "payments/intents" -> Reply(200, createIntent(user, json(body)))
            method == "GET" && rest.startsWith("payments/intents/") -> Reply(200, intentStatus(user, parts[4]))
            method == "GET" && rest == "announcements" -> Reply(200, announcements.map {
                mapOf("id" to it.id, "title" to it.title, "content" to it.content, "is_pinned" to it.pinned, "created_at" to Instant.now().toString())
            })
            method == "GET" && rest == "free-tier/status" -> Reply(200, freeStatus(user))
            method == "GET" && rest == "free-tier/nodes" -> Reply(200, freeNodesOf(user))
            method == "GET" && rest == "support/messages" -> Reply(200, mapOf("enabled" to true, "welcome_message" to welcomeMessage, "messages" to user.messages))
            method == "POST" && rest == "support/messages" -> Reply(200, postMessage(user, json(body)))
            method == "POST" && rest == "support/upload-image" -> Reply(200, upload(contentType, body))
            else -> throw Fail(404, "Not Found")
        }
    }

    private fun sendOtp(req: Map<String, Any?>): Map<String, Any?> {
        val phone = req["phone_number"]?.toString().orEmpty()
        if (!phone.matches(Regex("09\\d{9}"))) throw Fail(400, "شماره موبایل نامعتبر است.")
        val wait = otps[phone]?.let { otpCooldownSeconds - (System.currentTimeMillis() - it.second) / 1000 } ?: 0
        if (wait > 0) throw Fail(429, "لطفاً $wait ثانیه دیگر دوباره تلاش کنید.")
        val code = Random.nextInt(10_000, 100_000).toString()
        otps[phone] = code to System.currentTimeMillis()
        say("OTP $phone $code")
        return mapOf(
            "success" to true, "message" to "کد تأیید ارسال شد.", "cooldown_seconds" to otpCooldownSeconds,
            "expire_seconds" to 120, "is_existing" to users.values.any { it.phone == phone },
        )
    }

    private fun verifyOtp(req: Map<String, Any?>): Map<String, Any?> {
        val phone = req["phone_number"]?.toString().orEmpty()
        val sent = otps[phone]
        if (sent == null || sent.first != req["code"]?.toString() || System.currentTimeMillis() - sent.second > 120_000) {
            throw Fail(400, "کد تأیید نادرست یا منقضی شده است.")
        }
        otps.remove(phone)
        val existing = users.values.firstOrNull { it.phone == phone }
        val user = existing ?: User(phone, UUID.randomUUID().toString().replace("-", ""), "user${phone.takeLast(4)}", req["ref"]?.toString().orEmpty(), startBalance)
            .also { users[it.token] = it }
        return mapOf(
            "success" to true, "is_new" to (existing == null), "username" to user.username,
            "subscription_url" to "$baseUrl/sub/${user.token}", "message" to "خوش آمدید",
        )
    }

    private fun branding(ref: String): Map<String, Any?> {
        val b = brands[ref] ?: throw Fail(404, "نماینده یافت نشد.")
        return mapOf(
            "reseller_id" to b.id, "app_name_fa" to b.nameFa, "app_name_en" to b.nameEn,
            "social_links_enabled" to listOf(b.website, b.instagram, b.telegram).any { it.isNotBlank() },
            "website_url" to b.website, "website_enabled" to b.website.isNotBlank(),
            "instagram_url" to b.instagram, "instagram_enabled" to b.instagram.isNotBlank(),
            "telegram_url" to b.telegram, "telegram_enabled" to b.telegram.isNotBlank(),
        )
    }

    /** The active package's end in epoch seconds, 0 when none is active. */
    private fun expiry(user: User): Long = user.active?.let { user.activatedAt / 1000 + it.validitySeconds } ?: 0

    private fun subscription(user: User): Reply {
        val lines = Base64.getEncoder().encodeToString(servers.joinToString("\n").toByteArray())
        val info = "upload=0; download=${user.usedBytes}; total=${user.active?.quotaBytes ?: 0}; expire=${expiry(user)}"
        return Reply(200, lines, mapOf("subscription-userinfo" to info), "text/plain; charset=utf-8")
    }

    private fun info(user: User) = mapOf(
        "username" to user.username, "status" to if (user.active != null) "active" else "on_hold",
        "expire" to expiry(user), "data_limit" to (user.active?.quotaBytes ?: 0), "used_traffic" to user.usedBytes,
    )

    private fun summary(user: User): Map<String, Any?> {
        val code = user.username.uppercase()
        return mapOf(
            "wallet_balance" to user.wallet, "usable_balance" to user.wallet,
            "active_package" to user.active?.let {
                mapOf(
                    "id" to it.id, "name" to it.name, "status" to "active",
                    "traffic_quota_bytes" to it.quotaBytes, "used_traffic_bytes" to user.usedBytes,
                    "remaining_traffic_bytes" to (it.quotaBytes - user.usedBytes).coerceAtLeast(0),
                    "starts_at" to Instant.ofEpochMilli(user.activatedAt).toString(),
                    "expires_at" to Instant.ofEpochSecond(expiry(user)).toString(),
                )
            },
            "referral_code" to code, "referral_url" to "$baseUrl/?ref=$code", "web_referral_url" to "$baseUrl/web/?ref=$code",
        )
    }

    private fun packageJson(p: Pkg) = mapOf(
        "id" to p.id, "name" to p.name, "retail_price_toman" to p.priceToman,
        "traffic_quota_bytes" to p.quotaBytes, "validity_seconds" to p.validitySeconds,
    )

    private fun purchase(user: User, id: Int): Map<String, Any?> {
        val pkg = packages.firstOrNull { it.id == id } ?: throw Fail(404, "بسته یافت نشد.")
        if (user.wallet < pkg.priceToman) throw Fail(400, "موجودی کیف پول کافی نیست.")
        user.wallet -= pkg.priceToman
        user.active = pkg
        user.activatedAt = System.currentTimeMillis()
        user.usedBytes = 0
        return mapOf("success" to true, "wallet_balance" to user.wallet)
    }

    private fun instructions() = mapOf(
        "destination_type" to "card", "destination_value" to cardNumber, "destination_label" to "شماره کارت",
        "bank_name" to bankName, "account_holder" to cardHolder,
        "instructions" to "مبلغ را به کارت $cardNumber واریز کنید.",
        "minimum_amount_toman" to minAmount, "maximum_amount_toman" to maxAmount,
    )

    private fun createIntent(user: User, req: Map<String, Any?>): Map<String, Any?> {
        val amount = (req["amount_toman"] as? Number)?.toLong() ?: 0
        if (amount < minAmount || amount > maxAmount) throw Fail(400, "مبلغ باید بین $minAmount و $maxAmount تومان باشد.")
        val id = UUID.randomUUID().toString()
        intents[id] = Intent(user.token, amount)
        return mapOf(
            "public_id" to id, "payable_amount_toman" to amount, "reference_code" to id.take(8).uppercase(),
            "status" to "pending", "expires_at" to Instant.now().plusSeconds(1800).toString(),
        )
    }

    private fun intentStatus(user: User, id: String): Map<String, Any?> {
        val intent = intents[id]?.takeIf { it.token == user.token } ?: throw Fail(404, "پرداخت یافت نشد.")
        return mapOf("status" to intent.status)
    }

    private fun freeToday(user: User) = user.apply {
        val today = LocalDate.now(ZoneOffset.UTC)
        if (freeDay != today) { freeDay = today; freeUsed = 0 }
    }

    private fun freeStatus(user: User): Map<String, Any?> {
        val used = freeToday(user).freeUsed.coerceAtMost(dailyFreeBytes)
        val reset = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - Instant.now().epochSecond
        return mapOf(
            "success" to true, "enabled" to (dailyFreeBytes > 0), "phone" to user.phone,
            "daily_limit_bytes" to dailyFreeBytes, "used_bytes" to used, "remaining_bytes" to dailyFreeBytes - used,
            "seconds_until_reset" to reset, "is_exhausted" to (used >= dailyFreeBytes),
        )
    }

    private fun freeNodesOf(user: User): Map<String, Any?> {
        val status = freeStatus(user)
        if (status["is_exhausted"] == true) throw Fail(403, "سهمیه اینترنت رایگان امروز شما تمام شده است.")
        val nodes = freeNodes.mapIndexed { i, link ->
            val u = URI(link)
            val q = query(u)
            mapOf(
                "id" to "free-${i + 1}", "name" to (u.fragment ?: "free-${i + 1}"), "protocol" to u.scheme,
                "server" to u.host, "port" to u.port, "uuid" to u.userInfo, "flow" to q["flow"].orEmpty(),
                "security" to q["security"].orEmpty(), "sni" to q["sni"].orEmpty(), "pbk" to q["pbk"].orEmpty(),
                "sid" to q["sid"].orEmpty(), "spx" to q["spx"].orEmpty(), "type" to (q["type"] ?: "tcp"),
                "path" to q["path"].orEmpty(), "host_header" to q["host"].orEmpty(), "raw_link" to link,
            )
        }
        return mapOf("success" to true, "is_exhausted" to false, "status" to status, "nodes" to nodes)
    }

    private fun message(sender: String, text: String, attachmentUrl: String?) = mapOf(
        "id" to nextId++, "sender" to sender, "text" to text,
        "created_at" to Instant.now().toString(), "attachment_url" to attachmentUrl,
    )

    private fun postMessage(user: User, req: Map<String, Any?>): Map<String, Any?> {
        val text = req["text"]?.toString().orEmpty().trim()
        val attachment = req["attachment_url"]?.toString()?.takeIf { it.isNotBlank() }
        if (text.isEmpty() && attachment == null) throw Fail(400, "پیام خالی است.")
        val msg = message("user", text, attachment)
        user.messages += msg
        return mapOf("success" to true, "id" to msg["id"])
    }

    /** Keeps the multipart "file" part and answers the URL it is served at. */
    private fun upload(contentType: String, body: ByteArray): Map<String, Any?> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        val part = String(body, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { it.contains("name=\"file\"") } ?: throw Fail(400, "فایلی ارسال نشد.")
        val type = Regex("(?i)content-type:\\s*(\\S+)").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1).orEmpty()
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (!type.startsWith("image/") || bytes.isEmpty()) throw Fail(400, "فقط فایل تصویری پذیرفته می‌شود.")
        val id = nextId++
        uploads[id] = bytes to type
        return mapOf("attachment_url" to "$baseUrl/uploads/$id")
    }

    @Suppress("UNCHECKED_CAST")
    private fun json(body: ByteArray): Map<String, Any?> =
        runCatching { gson.fromJson(String(body), Map::class.java) as Map<String, Any?>? }.getOrNull() ?: emptyMap()

    private fun query(uri: URI): Map<String, String> = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

/** Starts the stand-in on the port given (8000 by default) with a small demo state. */
fun main(args: Array<String>) {
    PasarguardBackend(args.firstOrNull()?.toInt() ?: 8000).apply {
        servers += listOf(
            "vless://11111111-1111-1111-1111-111111111111@127.0.0.1:10443?security=none&type=tcp#DE-1",
            "vless://22222222-2222-2222-2222-222222222222@127.0.0.2:10443?security=none&type=tcp#NL-1",
        )
        freeNodes += "vless://33333333-3333-3333-3333-333333333333@127.0.0.3:10443?security=none&type=tcp#Free-1"
        packages += listOf(PasarguardBackend.Pkg(1, "۳۰ گیگ یک‌ماهه", 150_000, 30L shl 30, 30 * 86_400), PasarguardBackend.Pkg(2, "۱۰۰ گیگ سه‌ماهه", 400_000, 100L shl 30, 90 * 86_400))
        announcements += PasarguardBackend.Announcement(1, "خوش آمدید", "سرورهای جدید اضافه شد.", pinned = true)
        brands["Mkt"] = PasarguardBackend.Brand(1, "نت نمونه", "Sample Net", website = "https://example.com")
        startBalance = 200_000
    }.start()
}
