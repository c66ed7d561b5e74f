// Stand-in for Expo's runtime: the module definition DSL, which keeps what it is given for a host (only the members this library calls).
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Runs [block] on a fresh builder and returns what it declared. */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionData().also { ModuleDefinitionBuilder(it).block() }

/**
 * The receiver of the DSL. Its only lower-case member is [definitionData], so it shadows no
 * module member called from inside the lambdas.
 */
class ModuleDefinitionBuilder internal constructor(
    @PublishedApi internal val definitionData: ModuleDefinitionData,
) {
    fun Name(name: String) {
        definitionData.name = name
    }

    fun Events(vararg names: String) {
        definitionData.events = names.toList()
    }

    fun OnCreate(body: () -> Unit) {
        definitionData.createHooks += body
    }

    fun OnDestroy(body: () -> Unit) {
        definitionData.destroyHooks += body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        definitionData.activityResultHooks += body
    }

    fun OnStartObserving(event: String, body: () -> Unit) {
        definitionData.startObservingHooks.getOrPut(event) { mutableListOf() } += body
    }

    fun OnStopObserving(event: String, body: () -> Unit) {
        definitionData.stopObservingHooks.getOrPut(event) { mutableListOf() } += body
    }

    fun <R> Function(name: String, body: () -> R) {
        definitionData.addFunction(name, 0) { body() }
    }

    /**
     * A member extension ranks below the member above, so a lambda without declared parameters
     * ({ deviceId() }) picks the zero-argument form instead of being ambiguous.
     */
    inline fun <reified A, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (A) -> R) {
        val a = typeOf<A>()
        definitionData.addFunction(name, 1) { args -> body(fromJs(args[0], a) as A) }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        definitionData.addAsyncFunction(name, 0) { _, promise -> body(promise) }
    }

    inline fun <reified A> AsyncFunction(name: String, noinline body: (A, Promise) -> Unit) {
        val a = typeOf<A>()
        definitionData.addAsyncFunction(name, 1) { args, promise -> body(fromJs(args[0], a) as A, promise) }
    }
}

/**
 * What a module declared. A host calls its functions with arguments as JS sends them (Maps,
 * Strings, numbers, null) and fires its hooks; hooks run on the caller's thread.
 */
class ModuleDefinitionData internal constructor() {
    var name: String = ""
        internal set
    var events: List<String> = emptyList()
        internal set

    internal val createHooks = mutableListOf<() -> Unit>()
    internal val destroyHooks = mutableListOf<() -> Unit>()
    internal val activityResultHooks = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
    internal val startObservingHooks = HashMap<String, MutableList<() -> Unit>>()
    internal val stopObservingHooks = HashMap<String, MutableList<() -> Unit>>()

    private val functions = HashMap<String, Pair<Int, (List<Any?>) -> Any?>>()
    private val asyncFunctions = HashMap<String, Pair<Int, (List<Any?>, Promise) -> Unit>>()

    @PublishedApi internal fun addFunction(name: String, arity: Int, run: (List<Any?>) -> Any?) {
        functions[name] = arity to run
    }

    @PublishedApi internal fun addAsyncFunction(name: String, arity: Int, run: (List<Any?>, Promise) -> Unit) {
        asyncFunctions[name] = arity to run
    }

    /** Calls the Function [name] and returns its result (null for Unit); what it throws reaches the caller. */
    fun call(name: String, vararg args: Any?): Any? =
        pick(functions, name, args.size)(args.asList()).takeUnless { it === Unit }

    /** Calls the AsyncFunction [name], which settles [promise]; pass the promise by name. */
    fun callAsync(name: String, vararg args: Any?, promise: Promise) {
        pick(asyncFunctions, name, args.size)(args.asList(), promise)
    }

    fun create() = createHooks.forEach { it() }

    fun destroy() = destroyHooks.forEach { it() }

    fun startObserving(event: String) = startObservingHooks[event].orEmpty().forEach { it() }

    fun stopObserving(event: String) = stopObservingHooks[event].orEmpty().forEach { it() }

    fun activityResult(activity: Activity, payload: OnActivityResultPayload) =
        activityResultHooks.forEach { it(activity, payload) }

    private fun <F> pick(table: Map<String, Pair<Int, F>>, name: String, count: Int): F {
        val (arity, run) = table[name] ?: throw IllegalArgumentException("No such function: $name")
        require(arity == count) { "$name takes $arity argument(s), got $count" }
        return run
    }
}

/** A JS number as the declared Int, Long or Double; any other value passes unchanged. */
@PublishedApi internal fun fromJs(value: Any?, type: KType): Any? =
    if (value !is Number) value
    else when (type.classifier) {
        Int::class -> value.toInt()
        Long::class -> value.toLong()
        Double::class -> value.toDouble()
        else -> value
    }
