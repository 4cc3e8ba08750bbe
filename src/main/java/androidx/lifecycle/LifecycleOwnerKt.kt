/*
 * Wires saved state into ViewModels and ties coroutines to a Lifecycle. enableSavedStateHandles
 * installs one SavedStateHandlesProvider on the owner's registry and must run before
 * createSavedStateHandle. createSavedStateHandle reads the registry owner, store owner, default
 * args and key from CreationExtras, restores the provider, and caches one handle per key inside a
 * SavedStateHandlesVM kept in the ViewModelStore. attachHandleIfNeeded links a tagged controller
 * to a registry and lifecycle. lifecycleScope publishes one scope per Lifecycle through a
 * compare-and-set, and repeatOnLifecycle launches and cancels a block as the lifecycle crosses a
 * state until it is destroyed.
 */
package androidx.lifecycle

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider.NewInstanceFactory.Companion.VIEW_MODEL_KEY
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactory
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Typed key under which CreationExtras carry the SavedStateRegistryOwner; createSavedStateHandle
 * throws if it is absent. Each key is a distinct anonymous object, so lookups match by identity.
 */
@JvmField
val SAVED_STATE_REGISTRY_OWNER_KEY = object : CreationExtras.Key<SavedStateRegistryOwner> {}

/**
 * Key for the ViewModelStoreOwner whose store holds the SavedStateHandlesVM;
 * createSavedStateHandle also requires it.
 */
@JvmField
val VIEW_MODEL_STORE_OWNER_KEY = object : CreationExtras.Key<ViewModelStoreOwner> {}

/**
 * Key for an optional Bundle of defaults, which createHandle uses only when nothing was restored
 * for the ViewModel's key.
 */
@JvmField
val DEFAULT_ARGS_KEY = object : CreationExtras.Key<Bundle> {}

/**
 * Attaches the [SavedStateHandleController] tagged on [viewModel], if any, to [registry] and [lifecycle].
 */
fun attachHandleIfNeeded(viewModel: ViewModel, registry: SavedStateRegistry, lifecycle: Lifecycle) {
    // A null bag means no tag was ever set, so there is no controller and nothing happens.
    val bagOfTags = viewModel.mBagOfTags
    val controller = if (bagOfTags == null) {
        null
    } else {
        // The lookup synchronizes on the bag object itself, so it is serialized with other code
        // that locks the same map.
        synchronized(bagOfTags) {
            viewModel.mBagOfTags["androidx.lifecycle.savedstate.vm.tag"]
        }
    } as SavedStateHandleController?
    if (controller != null && !controller.isAttached) {
        check(!controller.isAttached) { "Already attached to lifecycleOwner" }
        // Marking the controller attached before registering means a repeat call with the same
        // ViewModel fails the isAttached test and skips the block, so the observer and provider
        // are added once.
        controller.isAttached = true
        lifecycle.addObserver(controller)
        registry.registerSavedStateProvider(controller.key, controller.handle.savedStateProvider)
        // CREATED and DESTROYED take the deferred path. For example, a CREATED lifecycle waits for
        // ON_START, while INITIALIZED, STARTED or RESUMED run at once.
        val currentState = lifecycle.currentState
        if (currentState != Lifecycle.State.INITIALIZED &&
            !currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // Defer until the lifecycle has been started
            lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_START) {
                        // The observer removes itself before acting, so it fires only on the first
                        // ON_START.
                        lifecycle.removeObserver(this)
                        registry.runOnNextRecreation()
                    }
                }
            })
        } else {
            registry.runOnNextRecreation()
        }
    }
}

/**
 * Builds a [SavedStateHandle] from the restored state, falling back to [defaultState]
 * when nothing was restored.
 *
 * @throws IllegalStateException if [restoredState] has no matching "keys" and "values" lists
 */
fun createHandle(restoredState: Bundle?, defaultState: Bundle?): SavedStateHandle {
    // With nothing restored, the handle is seeded from a copy of defaultState, or is empty when
    // that is null too.
    if (restoredState == null) {
        return if (defaultState == null) {
            SavedStateHandle()
        } else {
            val state = HashMap<String, Any?>()
            for (key in defaultState.keySet()) {
                // Values are copied into a new map, so later writes to that map leave
                // defaultState's Bundle unchanged.
                state[key] = defaultState.get(key)
            }
            SavedStateHandle(state)
        }
    }
    // Restored state holds keys and values as two parallel lists; keys ["a","b"] with values [1,2]
    // give a→1 and b→2.
    val keys: ArrayList<*>? = restoredState.getParcelableArrayList<Parcelable>("keys")
    val values: ArrayList<*>? = restoredState.getParcelableArrayList<Parcelable>("values")
    // A missing list or a length mismatch means the pairs can't be matched, so this throws
    // IllegalStateException instead of mis-pairing.
    check(!(keys == null || values == null || keys.size != values.size)) {
        "Invalid bundle passed as restored state"
    }
    // LinkedHashMap keeps entries in the restored list order.
    val state = LinkedHashMap<String, Any?>()
    for (i in keys!!.indices) {
        // A non-String key throws ClassCastException; a repeated key keeps its last value.
        state[keys[i] as String] = values!![i]
    }
    return SavedStateHandle(state)
}

/**
 * Creates a [SavedStateHandle] associated with this [CreationExtras].
 *
 * @throws IllegalArgumentException in case initial [SavedStateRegistryOwner] or [ViewModelStoreOwner] was
 * not provided as a part of [CreationExtras]
 * @throws IllegalStateException in case SavedStateHandles weren't enabled with [enableSavedStateHandles] method
 */
public fun MutableCreationExtras.createSavedStateHandle(): SavedStateHandle {
    // The required extras are checked up front, and each missing one throws
    // IllegalArgumentException that names its key.
    val savedStateRegistryOwner = this[SAVED_STATE_REGISTRY_OWNER_KEY]
        ?: throw IllegalArgumentException(
            "CreationExtras must have a value by `SAVED_STATE_REGISTRY_OWNER_KEY`"
        )
    val viewModelStoreOwner = this[VIEW_MODEL_STORE_OWNER_KEY]
        ?: throw IllegalArgumentException(
            "CreationExtras must have a value by `VIEW_MODEL_STORE_OWNER_KEY`"
        )
    // Defaults are optional; null just means the handle starts empty when nothing was restored.
    val defaultArgs = this[DEFAULT_ARGS_KEY]
    val key = this[VIEW_MODEL_KEY]
        ?: throw IllegalArgumentException(
            "CreationExtras must have a value by `VIEW_MODEL_KEY`"
        )

    // The as? cast turns both a null provider and a provider of another type into the
    // IllegalStateException below.
    val provider = savedStateRegistryOwner.savedStateRegistry.getSavedStateProvider() as?
        SavedStateHandlesProvider
        ?: throw IllegalStateException(
            "enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call"
        )
    val viewModel = viewModelStoreOwner.getSavedStateHandlesVM()
    // getOrPut runs the restore lambda only the first time a key is seen; later calls with that
    // key return the same cached handle.
    return viewModel.handles.getOrPut(key) {
        provider.performRestore()
        val restored = provider.restoredState?.getBundle(key)
        // The consumed key is removed so its bundle feeds only one handle; once every key is
        // consumed, the empty bundle is dropped by nulling restoredState.
        provider.restoredState?.remove(key)
        if (provider.restoredState?.isEmpty() == true) {
            provider.restoredState = null
        }
        createHandle(restored, defaultArgs)
    }
}

/**
 * This functions inject [SavedStateRegistry] into lifecycle of given [SavedStateRegistryOwner]
 * that allows it to restore a state in a [SavedStateHandle].
 *
 * It has to be called while the lifecycle is [Lifecycle.State.INITIALIZED] or [Lifecycle.State.CREATED].
 *
 * @see [SavedStateHandle]
 */
public fun SavedStateRegistryOwner.enableSavedStateHandles() {
    val lifecycle = lifecycle
    // Throws IllegalArgumentException once the lifecycle has reached STARTED or later, or
    // DESTROYED.
    require(
        lifecycle.currentState == Lifecycle.State.INITIALIZED ||
            lifecycle.currentState == Lifecycle.State.CREATED
    )
    // The null check makes repeat calls a no-op, so only one provider and one attacher are ever
    // registered.
    if (savedStateRegistry.getSavedStateProvider() == null) {

        // The cast requires this owner also to be a ViewModelStoreOwner, or it throws
        // ClassCastException.
        val provider = SavedStateHandlesProvider(savedStateRegistry, this as ViewModelStoreOwner)
        savedStateRegistry.registerSavedStateProvider(
            "androidx.lifecycle.internal.SavedStateHandlesProvider",
            provider
        )
        lifecycle.addObserver(SavedStateHandleAttacher(provider))
    }
}

/**
 * Returns the single SavedStateHandlesVM in this owner's store, creating it under a fixed key when
 * the entry is missing or of another type.
 */
fun ViewModelStoreOwner.getSavedStateHandlesVM(): SavedStateHandlesVM {
    val factory: ViewModelProvider.Factory = InitializerViewModelFactory(
        ViewModelInitializer(SavedStateHandlesVM::class.java)
    )
    val viewModelStore = viewModelStore
    // Owners with a default factory contribute their default extras; other owners start from empty
    // extras.
    val extrasToAdd =
        if (this is HasDefaultViewModelProviderFactory) {
            this.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    val key = "androidx.lifecycle.internal.SavedStateHandlesVM"
    var viewModel = viewModelStore.map[key]
    // isInstance is false for null, so a missing entry and a wrong-typed entry both lead to
    // creation.
    if (!SavedStateHandlesVM::class.java.isInstance(viewModel)) {
        val extras = MutableCreationExtras(extrasToAdd)
        // VIEW_MODEL_KEY is set to the store key, so the factory sees the key that the ViewModel
        // is stored under.
        extras.set(VIEW_MODEL_KEY, key)
        viewModel = try {
            factory.create(SavedStateHandlesVM::class.java, extras)
        } catch (e: AbstractMethodError) {
            factory.create(SavedStateHandlesVM::class.java)
        }
        // put returns the entry it replaced, and onCleared is called on that entry so it is
        // cleared rather than silently dropped.
        viewModelStore.map.put(key, viewModel)?.onCleared()
    }
    return viewModel as SavedStateHandlesVM
}

/**
 * [CoroutineScope] tied to the [Lifecycle] of this [LifecycleOwner].
 *
 * This scope will be cancelled when the [Lifecycle] is destroyed.
 *
 * This scope is bound to
 * [Dispatchers.Main][kotlinx.coroutines.Dispatchers.Main]
 *
 * This scope can be used to launch coroutine tied to this lifecycle one time.
 * If you need to recreate your coroutine, when [Lifecycle.State] goes below
 * some state and then return to this state again, consider [repeatOnLifecycle] API.
 */
public val LifecycleOwner.lifecycleScope: LifecycleCoroutineScopeImpl
    get() {
        val lifecycle = lifecycle
        // If another thread publishes a scope first, the compare-and-set fails and the next pass
        // returns that thread's scope.
        while (true) {
            // Reuse the scope already stored on the lifecycle
            val existing = lifecycle.internalScopeRef.get() as LifecycleCoroutineScopeImpl?
            if (existing != null) {
                return existing
            }
            // SupervisorJob keeps one failed child from cancelling its siblings; Main.immediate
            // skips redispatch when already on the main thread.
            val newScope = LifecycleCoroutineScopeImpl(
                lifecycle,
                SupervisorJob() + Dispatchers.Main.immediate
            )
            // Only the thread that wins the compare-and-set calls register, so it runs once per
            // lifecycle and a losing scope is discarded unregistered.
            if (lifecycle.internalScopeRef.compareAndSet(null, newScope)) {
                newScope.register()
                return newScope
            }
        }
    }

/**
 * Runs the given [block] in a new coroutine when the [Lifecycle] is at least at [state],
 * canceling the work when the [Lifecycle] falls below that [Lifecycle.State] and
 * re-launches it again once the [Lifecycle] is again at least in [state].
 *
 * This method suspends until the [Lifecycle] is [Lifecycle.State.DESTROYED].
 *
 * @param [state] [Lifecycle.State] in which to run the [block]
 * @param [block] to execute
 * @throws IllegalArgumentException if the passed lifecycle state is [Lifecycle.State.INITIALIZED].
 */
public suspend fun LifecycleOwner.repeatOnLifecycle(
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit
) {
    val lifecycle = lifecycle
    require(state !== Lifecycle.State.INITIALIZED) {
        "repeatOnLifecycle cannot start work with the INITIALIZED lifecycle state."
    }

    // An already destroyed lifecycle returns at once without ever running block.
    if (lifecycle.currentState === Lifecycle.State.DESTROYED) {
        return
    }

    // This will always call the block the first time the lifecycle reaches the desired state
    // and will cancel and re-execute the block when the lifecycle reaches lower lifecycle
    // states.
    // If the Lifecycle is destroyed before the coroutine completes, this function will resume.
    coroutineScope {
        withContext(Dispatchers.Main.immediate) {
            // Checked again after the switch to main, since the lifecycle may have been destroyed
            // in between.
            if (lifecycle.currentState === Lifecycle.State.DESTROYED) return@withContext
            var launchedJob: Job? = null
            var observer: LifecycleEventObserver? = null
            try {
                // Suspends until the observer resumes it on ON_DESTROY or the caller is cancelled;
                // both paths reach the finally block.
                suspendCancellableCoroutine<Unit> { cont ->
                    val lifecycleObserver = LifecycleEventObserver { _, event ->
                        if (lifecycle.currentState.isAtLeast(state)) {
                            if (launchedJob == null) {
                                // The job is launched in the outer coroutineScope, so it is that
                                // scope's child and not tied to the suspended continuation.
                                launchedJob = this@coroutineScope.launch { block() }
                            }
                        } else {
                            launchedJob?.cancel()
                            launchedJob = null
                        }
                        // At ON_DESTROY the state is DESTROYED, which is below any allowed state,
                        // so the job has already been cancelled before resuming.
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            cont.resume(Unit)
                        }
                    }
                    observer = lifecycleObserver
                    lifecycle.addObserver(lifecycleObserver)
                }
            } finally {
                // Runs on both normal resume and cancellation, so no block keeps running and no
                // observer is left registered.
                launchedJob?.cancel()
                observer?.let { lifecycle.removeObserver(it) }
            }
        }
    }
}
