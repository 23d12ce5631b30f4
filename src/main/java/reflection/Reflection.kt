package reflection

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/** The values a reflective call's arguments are built from, by name. */
class CallParameters(val values: Map<String, Any?>)

fun interface ArgumentBuilder {
    fun build(params: CallParameters, flags: List<*>): Array<Any?>?
}

/** Calls [method] of [targetClass] on the target, with built arguments and a listener of [listenerClass] last. */
abstract class Invoker(val listenerClass: Class<*>, val targetClass: Class<*>, val method: String, private val targetOf: () -> Any?) {
    /**
     * targetOf runs on every read, so the target can differ between reads.
     */
    val target: Any? get() = targetOf()
}

class ListenerInvoker(listenerClass: Class<*>, val argumentBuilder: ArgumentBuilder, targetClass: Class<*>, method: String, targetOf: () -> Any?) :
    Invoker(listenerClass, targetClass, method, targetOf)

class EventListenerInvoker(listenerClass: Class<*>, private val argumentBuilder: ArgumentBuilder, targetClass: Class<*>, method: String, targetOf: () -> Any?) :
    Invoker(listenerClass, targetClass, method, targetOf) {
    /** Null when there is nothing to call with. */
    fun buildArguments(params: CallParameters, flags: List<*>) = argumentBuilder.build(params, flags)
}

/** Stands in for the listener: a call of any of its methods runs the runnable (kind 0) or each of the runnables (kind 1). */
class ProxyHandler(val invoker: Invoker, val runnables: Any, val kind: Int) : InvocationHandler {
    /**
     * equals, hashCode and toString work by identity without running the runnables, so the proxy
     * can be compared and hashed.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "listener of ${invoker.method}"
        else -> {
            // Kind 0 expects a Runnable, any other kind an array of them; a wrong type throws
            // ClassCastException.
            if (kind == 0) (runnables as Runnable).run() else (runnables as Array<*>).forEach { (it as Runnable).run() }
            // Every other call returns null, whatever the method's return type.
            null
        }
    }
}

object ReflectionUtils {
    /** Calls [targetClass]'s public [method] taking the arguments and then the listener. */
    @JvmStatic
    fun invoke(targetClass: Class<*>, method: String, target: Any?, arguments: Array<Any?>?, proxy: Any): Any? {
        // The listener always goes last; null arguments mean the listener alone.
        val all = (arguments ?: emptyArray()) + proxy
        // Takes the first public method with that name and argument count, without comparing
        // types. If none matches, NoSuchElementException is thrown.
        return targetClass.methods.first { it.name == method && it.parameterCount == all.size }.invoke(target, *all)
    }
}
