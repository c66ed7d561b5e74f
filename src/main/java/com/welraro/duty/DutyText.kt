/*
 * Supplies the Arabic and English wording for the duty notifications and alerts, and caches the
 * chosen language in a small file under the app's files directory. Callers pass a NotificationView
 * to ongoing or an Alert kind to alert. These map it to Key values, which get renders in one
 * language through fill. language prefers the bound session's language and reads the cached file
 * only when there is no session. saveLanguage rewrites that file under a lock.
 */
package com.welraro.duty

import android.content.Context
import java.io.File
import java.io.IOException

object DutyText {

    /** A shown notification: title, collapsed text and expanded (big) text. */
    data class Shown(val title: String, val text: String, val big: String)

    /**
     * Each key carries both wordings; get takes the English one only for Language.EN, so every
     * other language value renders Arabic. ON_ORDER is the only template here with a placeholder.
     */
    enum class Key(val ar: String, val en: String) {
        // --- Channel names ---
        CH_STATUS("حالة استقبال الطلبات", "Order receiving status"),
        CH_PROBLEMS("تنبيهات الجوال", "Phone alerts"),
        CH_ALERTS("تنبيهات الاتصال", "Connection alerts"),

        // --- Ongoing notification ---
        TITLE("مناديب", "Welraro"),
        ON_AVAILABLE(
            "أنت متاح لاستقبال الطلبات، وموقعك يتحدث حتى والشاشة مطفأة",
            "You're available for orders, and your location keeps updating even with the screen off"
        ),
        ON_ORDER(
            "معك الطلب #%s، وموقعك يوصل للتاجر أول بأول",
            "You have order #%s; the merchant sees your location as you go"
        ),
        ON_ORDER_NO_NUMBER(
            "معك طلب، وموقعك يوصل للتاجر أول بأول",
            "You have an order; the merchant sees your location as you go"
        ),
        RESTORING("جارٍ استئناف استقبال الطلبات…", "Resuming order receiving…"),

        // --- Problem line shown with the ongoing notification ---
        P_LOCATION_OFF(
            "الموقع مطفأ: شغّله عشان توصلك الطلبات",
            "Location is off: turn it on so orders reach you"
        ),
        P_ACCURACY_OFF("شغّل «دقة الموقع» من إعدادات الموقع", "Turn on Location Accuracy in the location settings"),
        P_NO_NETWORK(
            "ما فيه إنترنت: بنرسل موقعك أول ما يرجع",
            "No internet: we'll send your location as soon as it's back"
        ),
        P_POWER_SAVE(
            "توفير الطاقة يوقف موقعك والشاشة مطفأة: طفّه وأنت متاح",
            "Battery saver stops your location with the screen off: turn it off while available"
        ),
        P_NO_FIX("ما قدرنا نحدد موقعك الحين (داخل مبنى؟)", "Can't find your location right now (indoors?)"),
        P_MOCK("اقفل تطبيقات تزييف الموقع", "Turn off fake-location apps"),

        // --- Alerts ---
        A_BLOCKED_T("اضغط لمواصلة استقبال الطلبات", "Tap to keep receiving orders"),
        A_BLOCKED_B("الجوال أوقف التطبيق. افتحه عشان ترجع متاح", "Your phone stopped the app. Open it to stay available"),
        A_PERM_T("اسمح للتطبيق بالموقع", "Allow the app to use your location"),
        A_PERM_B("بدون الموقع «طوال الوقت» ما توصلك الطلبات", "Without location \"all the time\", orders can't reach you"),
        A_DEMOTED_T("التطبيق مقيّد في الخلفية", "The app is restricted in the background"),
        A_DEMOTED_B(
            "افتحه وخلّ البطارية «بلا قيود» عشان توصلك الطلبات",
            "Open it and set battery to Unrestricted so orders reach you"
        ),
        A_REPLACED_T("تم تسجيل الخروج", "Signed out"),
        A_REPLACED_B("سُجّل الدخول بحسابك من جوال آخر", "Your account was signed in on another phone"),
        A_OPEN_T("افتح التطبيق", "Open the app"),
        A_OPEN_B(
            "افتح التطبيق عشان تكمل استقبال الطلبات",
            "Open the app to keep receiving orders"
        ),
        A_REVOKED_B(
            "حدّث التطبيق أو افتحه عشان تكمل استقبال الطلبات",
            "Update or open the app to keep receiving orders"
        ),
        A_STOPPED_T("توقّف استقبال الطلبات", "Receiving orders stopped"),
        A_STOPPED_B("افتح التطبيق للتفاصيل", "Open the app for details"),
        A_USER_STOPPED_B(
            "أوقفت التطبيق وأنت متاح. افتحه لتكمل، أو أوقف التوفر من التطبيق",
            "You stopped the app while available. Open it to continue, or turn availability off in the app"
        ),
        // Uses the global TITLE as its title; only the body is its own.
        A_LOCKED_BOOT(
            "افتح قفل الجوال عشان يرجع استقبال الطلبات",
            "Unlock your phone to resume receiving orders"
        )
    }

    /**
     * Lives in ctx.filesDir; saveLanguage writes it and readLanguageFile reads it.
     */
    const val LANGUAGE_FILE = "language.txt"
    /**
     * Serialises saveLanguage between threads of this process only; readLanguageFile does not take
     * it.
     */
    private val lock = Any()
    private const val PLACEHOLDER = "%s"

    /** Renders the key's template in the given language, filling `%s` with args. */
    fun get(key: Key, lang: Language, vararg args: Any): String =
        fill(if (lang == Language.EN) key.en else key.ar, args)

    /** The bound session's language; only without a session is the cached file read. */
    fun language(ctx: Context, session: SessionConfig? = null): Language =
        choose(session?.lang, if (session == null) readLanguageFile(ctx) else null)

    /** Writes the language to a per-process temp file, then renames it over the cache. */
    fun saveLanguage(ctx: Context, lang: Language) {
        val target = File(ctx.filesDir, LANGUAGE_FILE)
        // The process id in the temp name keeps two processes from writing the same temp file,
        // since the lock cannot cover another process.
        val tmp = File(ctx.filesDir, "$LANGUAGE_FILE.${android.os.Process.myPid()}.tmp")
        synchronized(lock) {
            try {
                tmp.outputStream().use { it.write(lang.wire.toByteArray()) }
                // renameTo reports failure by returning false rather than throwing, so it is
                // turned into an IOException to reach the same delete-and-log path.
                if (!tmp.renameTo(target)) throw IOException("rename refused")
            } catch (e: IOException) {
                // Leave the previous cache intact; log only the exception class.
                tmp.delete()
                // Only the exception's simple class name is logged, never its message.
                DutyLog.w("text_language_write", e.javaClass.simpleName)
            }
        }
    }

    /** Ongoing notification: the problem line replaces the state line when present;
     *  the big text shows both. */
    fun ongoing(view: NotificationView): Shown {
        val lang = view.language
        val t = get(Key.TITLE, lang)
        // The state line depends on the kind. For example, ORDER with orderNumber 42 in English
        // gives "You have order #42; the merchant sees your location as you go", and a null number
        // falls back to ON_ORDER_NO_NUMBER.
        val base = when (view.kind) {
            NotificationView.Kind.AVAILABLE -> get(Key.ON_AVAILABLE, lang)
            NotificationView.Kind.ORDER ->
                view.orderNumber?.let { get(Key.ON_ORDER, lang, it) }
                    ?: get(Key.ON_ORDER_NO_NUMBER, lang)
            NotificationView.Kind.RESTORING -> get(Key.RESTORING, lang)
        }
        // A null problem, or one that problemKey does not map, leaves p null, so the notification
        // shows only the state line.
        val p = view.problem?.let { problemKey(it) }?.let { get(it, lang) }
        val line = p ?: base
        // With AVAILABLE and NO_NETWORK, the collapsed text is the no-internet line, and the big
        // text is the available line, a newline, then the no-internet line.
        return Shown(t, line, if (p != null) "$base\n$p" else base)
    }

    /** Standalone alert notification. */
    fun alert(kind: Alert, lang: Language): Shown {
        val (tk, bk) = alertKeys(kind)
        val b = get(bk, lang)
        // LOCATION_OFF and LOCKED_BOOT reuse the global TITLE (see alertKeys).
        val t = get(tk, lang)
        // Alerts have no separate expanded text; the body is used for both.
        return Shown(t, b, b)
    }
    /** The (title, body) keys for an alert kind. */
    internal fun alertKeys(kind: Alert): Pair<Key, Key> = when (kind) {
        // This when has no else branch, so any new Alert value must be given a title and body pair
        // here before the code compiles.
        Alert.BLOCKED -> Key.A_BLOCKED_T to Key.A_BLOCKED_B
        Alert.PERMISSION -> Key.A_PERM_T to Key.A_PERM_B
        Alert.LOCATION_OFF -> Key.TITLE to Key.P_LOCATION_OFF
        Alert.DEMOTED -> Key.A_DEMOTED_T to Key.A_DEMOTED_B
        Alert.REPLACED -> Key.A_REPLACED_T to Key.A_REPLACED_B
        Alert.OPEN_APP -> Key.A_OPEN_T to Key.A_OPEN_B
        // REVOKED borrows the open-app title but has its own body asking the user to update.
        Alert.REVOKED -> Key.A_OPEN_T to Key.A_REVOKED_B
        // Stop alerts: shared title, distinct body.
        Alert.STOPPED -> Key.A_STOPPED_T to Key.A_STOPPED_B
        Alert.USER_STOPPED -> Key.A_STOPPED_T to Key.A_USER_STOPPED_B
        Alert.LOCKED_BOOT -> Key.TITLE to Key.A_LOCKED_BOOT
    }
    /** Problem line key for the ongoing notification; problems without one give null. */
    internal fun problemKey(p: Problem): Key? = when (p) {
        // Unlike alertKeys, this has an else branch, so a Problem value left out here shows no
        // problem line instead of failing to compile.
        Problem.LOCATION_OFF -> Key.P_LOCATION_OFF
        Problem.ACCURACY_OFF -> Key.P_ACCURACY_OFF
        Problem.NO_NETWORK -> Key.P_NO_NETWORK
        Problem.POWER_SAVE -> Key.P_POWER_SAVE
        Problem.NO_FIX -> Key.P_NO_FIX
        Problem.MOCK -> Key.P_MOCK
        else -> null
    }

    /** The session's language wins; otherwise the trimmed file contents decide. */
    internal fun choose(sessionLang: Language?, contents: String?): Language =
        sessionLang ?: Language.fromWire(contents?.trim())

    /** Positional fill: each `%s` takes the next arg in order; placeholders without
     *  an arg are dropped and surplus args are ignored. No placeholder → text as-is. */
    internal fun fill(template: String, args: Array<out Any>): String {
        // Templates without a placeholder are returned unchanged, and any args passed with them
        // are ignored.
        if (!template.contains(PLACEHOLDER)) return template
        val out = StringBuilder(template.length + 16)
        var from = 0
        var argIndex = 0
        while (true) {
            // Searching resumes after the previous placeholder in the template, so inserted
            // argument text is never scanned and an argument containing %s stays literal.
            val hit = template.indexOf(PLACEHOLDER, from)
            if (hit < 0) break
            out.append(template, from, hit)
            // Example: "a %s b %s" with the single arg "x" gives "a x b ", because the second
            // placeholder has no arg left and is dropped.
            if (argIndex < args.size) out.append(args[argIndex++].toString())
            from = hit + PLACEHOLDER.length
        }
        // This copies the tail after the last placeholder, or the whole remainder when the loop
        // ends.
        out.append(template, from, template.length)
        return out.toString()
    }

    /**
     * Gives null when the file is missing or reading throws IOException; choose then passes null
     * to Language.fromWire.
     */
    private fun readLanguageFile(ctx: Context): String? = try {
        File(ctx.filesDir, LANGUAGE_FILE).let { if (it.exists()) it.readText() else null }
    } catch (e: IOException) { null }
}
