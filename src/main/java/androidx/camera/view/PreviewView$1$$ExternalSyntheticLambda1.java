/*
 * Bundles several small callbacks in one class, and classId picks which body runs when a method
 * serves more than one role. apply turns a list of resolved surfaces into an opened capture
 * session. attachCompleter ties a completer to focus-and-metering, to a surface-list wait with a
 * 5-second timeout, or to a capture-result wait. onPreferenceChange forwards to one of two
 * profile-settings handlers. onSurfaceNotInUse stops stream-state observation when the preview
 * surface is released, and onTransformationInfoUpdate feeds crop, rotation and lens data into the
 * preview transform and redraws; every method casts the three arg fields to the types its own case
 * expects.
 */
package androidx.camera.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.impl.CameraEventCallbacks;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.camera.camera2.internal.Camera2CameraImpl$$ExternalSyntheticOutline0;
import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.camera2.internal.CaptureSession;
import androidx.camera.camera2.internal.CaptureSession$StateCallback;
import androidx.camera.camera2.internal.FocusMeteringControl;
import androidx.camera.camera2.internal.SynchronizedCaptureSession$StateCallback;
import androidx.camera.camera2.internal.SynchronizedCaptureSessionBaseImpl;
import androidx.camera.camera2.internal.SynchronizedCaptureSessionBaseImpl$2;
import androidx.camera.camera2.internal.ZoomControl;
import androidx.camera.camera2.internal.compat.params.OutputConfigurationCompat;
import androidx.camera.camera2.internal.compat.params.SessionConfigurationCompat;
import androidx.camera.core.AutoValue_SurfaceRequest_TransformationInfo;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.CaptureConfig$Builder;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.LiveDataObservable$LiveDataObserverAdapter;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.utils.executor.HandlerScheduledExecutorService;
import androidx.camera.core.impl.utils.executor.SequentialExecutor;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.FutureChain;
import androidx.camera.core.impl.utils.futures.ImmediateFuture$ImmediateFailedFuture;
import androidx.camera.core.impl.utils.futures.ListFuture;
import androidx.camera.view.internal.compat.quirk.DeviceQuirks;
import androidx.camera.view.internal.compat.quirk.PreviewOneThirdWiderQuirk;
import androidx.cardview.widget.CardView$1;
import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.Preference$OnPreferenceChangeListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.CoroutineWorker$$ExternalSyntheticLambda0;
import androidx.work.Worker$2;
import androidx.work.impl.utils.SynchronousExecutor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;

import io.nekohasekai.sagernet.ui.profile.SSHSettingsActivity;
import io.nekohasekai.sagernet.ui.profile.WireGuardSettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.TuplesKt;
import kotlin.math.MathKt;

import moe.landaro.nb4a.ui.MenuScrimHelper$$ExternalSyntheticLambda0;

import okio._UtilKt;

public final class PreviewView$1$$ExternalSyntheticLambda1
        implements AsyncFunction, CallbackToFutureAdapter$Resolver,
        Preference$OnPreferenceChangeListener {
    /**
     * Selects the case in attachCompleter and onPreferenceChange: 2, 3 and any other value pick
     * the three completer bodies, and 6 picks the second preference handler. apply,
     * onSurfaceNotInUse and onTransformationInfoUpdate ignore it.
     */
    public final int classId;
    /**
     * The three captured values have types that depend on which method runs, so each method casts
     * them itself, and a wrong pairing fails with ClassCastException at the cast.
     */
    public final Object arg0;
    public final Object arg2;
    public final Object arg1;

    /**
     * Stores the values in order, obj to arg0, obj2 to arg1 and obj3 to arg2, with the given case
     * id.
     */
    public /* synthetic */ PreviewView$1$$ExternalSyntheticLambda1(Object obj, Object obj2, Object obj3, int i) {
        this.classId = i;
        this.arg0 = obj;
        this.arg1 = obj2;
        this.arg2 = obj3;
    }

    /**
     * Fixes classId at 5. The zoom control goes into arg2 and the camera into arg1, which is the
     * order onSurfaceNotInUse reads them back in.
     */
    public /* synthetic */ PreviewView$1$$ExternalSyntheticLambda1(PreviewView$1 previewView$1,
            ZoomControl zoomControl, Camera2CameraImpl camera2CameraImpl) {
        this.classId = 5;
        this.arg0 = previewView$1;
        this.arg2 = zoomControl;
        this.arg1 = camera2CameraImpl;
    }

    /**
     * Runs after the session's deferrable surfaces resolve to the Surface list in obj. Under
     * mStateLock it checks the state: only ordinal 2 opens a session, ordinals 0, 1 and 4 give a
     * failed future with IllegalStateException, and any other ordinal gives a failed future with
     * CancellationException. Failures are returned rather than thrown, so they travel down the
     * future chain.
     */
    @Override
    public ListenableFuture apply(Object obj) {
        final CaptureSession captureSession = (CaptureSession) this.arg0;
        final SessionConfig sessionConfig = (SessionConfig) this.arg1;
        final CameraDevice cameraDevice = (CameraDevice) this.arg2;
        List<Surface> list = (List) obj;
        ListenableFuture immediateFailedFuture;
        synchronized (captureSession.mStateLock) {
            int ordinal = Camera2CameraImpl$$ExternalSyntheticOutline0.ordinal(captureSession.mState);
            if (ordinal != 0 && ordinal != 1) {
                if (ordinal == 2) {
                    // Clears old pairs first, then pairs each deferrable surface with the Surface
                    // at the same index. The resolved list must be in the same order as
                    // mConfiguredDeferrableSurfaces and no longer than it, or get(i) throws.
                    captureSession.mConfiguredSurfaceMap.clear();
                    for (int i = 0; i < list.size(); i++) {
                        captureSession.mConfiguredSurfaceMap.put(
                                (DeferrableSurface) captureSession.mConfiguredDeferrableSurfaces.get(i), list.get(i));
                    }
                    // Copying through a HashSet drops repeated Surface objects, so two deferrable
                    // surfaces that resolved to one Surface give a single output configuration.
                    // The output order then follows the set, not the input list.
                    HashSet hashSet2 = new HashSet(list);
                    ArrayList arrayList = new ArrayList(hashSet2);
                    // The state changes while the lock is still held and before the opener is
                    // called, so other threads taking mStateLock see the new state.
                    captureSession.mState = 4;
                    _UtilKt.d("CaptureSession", "Opening capture session.", null);
                    // The session's own state callback and the config's session callbacks both
                    // need session events, so they are combined into one callback that is handed
                    // to the opener.
                    List asList = Arrays.asList(
                            new SynchronizedCaptureSession$StateCallback[]{captureSession.mCaptureSessionStateCallback, new CaptureSession$StateCallback(sessionConfig.mSessionStateCallbacks, 1)});
                    CaptureSession$StateCallback captureSession$StateCallback = new CaptureSession$StateCallback(asList, 2);
                    Config config = sessionConfig.mRepeatingCaptureConfig.mImplementationOptions;
                    Object obj2 = Camera2ImplConfig.TEMPLATE_TYPE_OPTION;
                    CameraEventCallbacks createEmptyCallback = CameraEventCallbacks.createEmptyCallback();
                    // Falls back to an empty callback set when the repeating config carries no
                    // camera-event option, so mCameraEventCallbacks is never left null here.
                    captureSession.mCameraEventCallbacks = (CameraEventCallbacks) config.retrieveOption(
                            Camera2ImplConfig.CAMERA_EVENT_CALLBACK_OPTION, createEmptyCallback);
                    CameraEventCallbacks cameraEventCallbacks = captureSession.mCameraEventCallbacks;
                    cameraEventCallbacks.getClass();
                    List unmodifiableList = Collections.unmodifiableList(
                            new ArrayList(cameraEventCallbacks.mSet));
                    ArrayList arrayList2 = new ArrayList();
                    Iterator it = unmodifiableList.iterator();
                    while (it.hasNext()) {
                        if (it.next() != null) {
                            throw new ClassCastException();
                        }
                        arrayList2.add(null);
                    }
                    ArrayList arrayList3 = new ArrayList();
                    Iterator it2 = arrayList2.iterator();
                    if (it2.hasNext()) {
                        if (it2.next() == null) {
                            throw new NullPointerException();
                        }
                        throw new ClassCastException();
                    }
                    // The builder starts as a copy of the repeating capture config, and its
                    // template type and options are what the session parameters are built from.
                    CaptureConfig captureConfig = sessionConfig.mRepeatingCaptureConfig;
                    CaptureConfig$Builder builder = new CaptureConfig$Builder(captureConfig);
                    Iterator it3 = arrayList3.iterator();
                    while (it3.hasNext()) {
                        builder.addImplementationOptions(((CaptureConfig) it3.next()).mImplementationOptions);
                    }
                    ArrayList arrayList4 = new ArrayList();
                    Iterator it4 = arrayList.iterator();
                    while (it4.hasNext()) {
                        arrayList4.add(new OutputConfigurationCompat((Surface) it4.next()));
                    }
                    // The opener implementation receives the combined callback before the
                    // configuration is built. The configuration pairs the outputs with the
                    // opener's executor and its session callback.
                    SynchronizedCaptureSessionBaseImpl synchronizedCaptureSessionBaseImpl =
                            captureSession.mSynchronizedCaptureSessionOpener.mImpl;
                    synchronizedCaptureSessionBaseImpl.mCaptureSessionStateCallback = captureSession$StateCallback;
                    SynchronizedCaptureSessionBaseImpl$2 sessionCallback =
                            new SynchronizedCaptureSessionBaseImpl$2(synchronizedCaptureSessionBaseImpl);
                    SessionConfigurationCompat sessionConfigurationCompat = new SessionConfigurationCompat(arrayList4,
                            synchronizedCaptureSessionBaseImpl.mExecutor, sessionCallback);
                    // Session parameters are optional: without a CameraDevice no request is built
                    // and the configuration carries none. A CameraAccessException while creating
                    // the request becomes a failed future.
                    try {
                        CaptureConfig build = builder.build();
                        CaptureRequest captureRequest = null;
                        if (cameraDevice != null) {
                            CaptureRequest.Builder createCaptureRequest = cameraDevice.createCaptureRequest(build.mTemplateType);
                            MathKt.applyImplementationOptionToCaptureBuilder(createCaptureRequest, build.mImplementationOptions);
                            captureRequest = createCaptureRequest.build();
                        }
                        if (captureRequest != null) {
                            sessionConfigurationCompat.mImpl.setSessionParameters(captureRequest);
                        }
                    } catch (CameraAccessException e) {
                        return new ImmediateFuture$ImmediateFailedFuture(0, e);
                    }
                    // The returned future completes when the opener finishes, and the deferrable
                    // surfaces are passed along with the device and configuration.
                    return captureSession.mSynchronizedCaptureSessionOpener.mImpl.openCaptureSession(
                            cameraDevice, sessionConfigurationCompat, captureSession.mConfiguredDeferrableSurfaces);
                } else if (ordinal != 4) {
                    return new ImmediateFuture$ImmediateFailedFuture(0,
                            new CancellationException("openCaptureSession() not execute in state: ".concat(
                                    Camera2CameraImpl$$ExternalSyntheticOutline0.stringValueOf$1(
                                            captureSession.mState))));
                }
            }
            immediateFailedFuture = new ImmediateFuture$ImmediateFailedFuture(0,
                    new IllegalStateException("openCaptureSession() should not be possible in state: ".concat(
                            Camera2CameraImpl$$ExternalSyntheticOutline0.stringValueOf$1(
                                    captureSession.mState))));
        }
        return immediateFailedFuture;
    }

    /**
     * Starts the work for a CallbackToFutureAdapter and returns a tag naming it. The completer
     * passed in is what that work later resolves.
     */
    @Override
    public String attachCompleter(CallbackToFutureAdapter$Completer callbackToFutureAdapter$Completer) {
        int i = this.classId;
        if (i == 2) {
            FocusMeteringControl focusMeteringControl = (FocusMeteringControl) this.arg0;
            focusMeteringControl.getClass();
            // The focus-and-metering request runs on the control's executor instead of the
            // caller's thread, and the action and the Rational travel with the completer.
            focusMeteringControl.mExecutor.execute(new TextureViewImplementation$$ExternalSyntheticLambda2(
                    focusMeteringControl, callbackToFutureAdapter$Completer, (FocusMeteringAction) this.arg1,
                    (Rational) this.arg2, 2));
            return "startFocusAndMetering";
        } else if (i == 3) {
            // Waits for all surface futures together. The list is copied first, so later changes
            // to arg0 do not reach the combined future.
            ListFuture listFuture =
                    new ListFuture(new ArrayList((ArrayList) this.arg0), TuplesKt.directExecutor());
            // A timeout task is scheduled 5000 ms out on the handler executor, carrying the
            // sequential executor, the combined future and the completer.
            ScheduledFuture schedule =
                    ((HandlerScheduledExecutorService) this.arg1).schedule(
                            new MenuScrimHelper$$ExternalSyntheticLambda0((SequentialExecutor) this.arg2,
                                    listFuture, callbackToFutureAdapter$Completer, 3), 5000L,
                            TimeUnit.MILLISECONDS);
            // The cancellation future can be null, and then no listener is attached. Otherwise a
            // listener holding the combined future runs on the sequential executor once that
            // future completes.
            AbstractResolvableFuture cancellationFuture = callbackToFutureAdapter$Completer.cancellationFuture;
            if (cancellationFuture != null) {
                cancellationFuture.addListener(new CoroutineWorker$$ExternalSyntheticLambda0(13, listFuture),
                        (SequentialExecutor) this.arg2);
            }
            // The completion listener on the combined future receives the completer together with
            // the scheduled timeout handle, and it runs on the sequential executor.
            BinaryBitmap binaryBitmap =
                    new BinaryBitmap(callbackToFutureAdapter$Completer, schedule, 6, false);
            listFuture.addListener(new Worker$2(1, listFuture, binaryBitmap),
                    (SequentialExecutor) this.arg2);
            return "surfaceList";
        } else {
            ((ZoomControl) this.arg0).getClass();
            // In the default case, an observer bound to the completer and the camera info is
            // recorded in the arg2 list and registered as a capture callback with a direct
            // executor.
            PreviewStreamStateObserver$2 previewStreamStateObserver$2 =
                    new PreviewStreamStateObserver$2(callbackToFutureAdapter$Completer,
                            (Camera2CameraInfoImpl) this.arg1);
            ((ArrayList) this.arg2).add(previewStreamStateObserver$2);
            Camera2CameraInfoImpl camera2CameraInfoImpl = (Camera2CameraInfoImpl) this.arg1;
            SynchronousExecutor directExecutor = TuplesKt.directExecutor();
            // Holding mLock makes the null check and the registration atomic. With no control yet,
            // the pair is queued in mCameraCaptureCallbacks, which is created on first use; once a
            // control exists, the registration is posted to its executor instead.
            synchronized (camera2CameraInfoImpl.mLock) {
                Camera2CameraControlImpl camera2CameraControlImpl =
                        camera2CameraInfoImpl.mCamera2CameraControlImpl;
                if (camera2CameraControlImpl == null) {
                    if (camera2CameraInfoImpl.mCameraCaptureCallbacks == null) {
                        camera2CameraInfoImpl.mCameraCaptureCallbacks = new ArrayList();
                    }
                    camera2CameraInfoImpl.mCameraCaptureCallbacks.add(
                            new Pair(previewStreamStateObserver$2, directExecutor));
                } else {
                    camera2CameraControlImpl.mExecutor.execute(
                            new MenuScrimHelper$$ExternalSyntheticLambda0(camera2CameraControlImpl, directExecutor,
                                    previewStreamStateObserver$2, 1));
                }
            }
            return "waitForCaptureResult";
        }
    }

    /**
     * Forwards to one of two settings handlers: classId 6 passes three EditTextPreference values,
     * and any other id passes a String, the fragment and one EditTextPreference. The handler's
     * boolean is returned unchanged, and under the Preference API true lets the new value be
     * stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        int i = this.classId;
        return i != 6 ? WireGuardSettingsActivity.$r8$lambda$K7b82MDCAq5_zwG04jbRKSyd7V4(
                (String) this.arg0, (PreferenceFragmentCompat) this.arg1,
                (EditTextPreference) this.arg2, preference, obj) : SSHSettingsActivity.$r8$lambda$REgXRuA0DOliMHGPBoAwW_jiAno(
                (EditTextPreference) this.arg0, (EditTextPreference) this.arg1,
                (EditTextPreference) this.arg2, preference, obj);
    }

    /**
     * Runs when the preview surface is released: it clears the view's active observer, cancels
     * pending zoom-impl work and detaches the observer from the camera's observable state.
     */
    public void onSurfaceNotInUse() {
        PreviewView$1 previewView$1 = (PreviewView$1) this.arg0;
        ZoomControl zoomControl = (ZoomControl) this.arg2;
        Camera2CameraImpl camera2CameraImpl = (Camera2CameraImpl) this.arg1;
        AtomicReference atomicReference = ((PreviewView) previewView$1.this$0).mActiveStreamStateObserver;
        // The loop clears the view's active observer only while it is still this one. If
        // compareAndSet fails because another observer has taken its place, the loop exits and
        // leaves the newer observer untouched and not set to IDLE. It retries only when the value
        // still matches.
        while (true) {
            if (atomicReference.compareAndSet(zoomControl, null)) {
                zoomControl.updatePreviewStreamState(PreviewView$StreamState.IDLE);
                break;
            } else if (atomicReference.get() != zoomControl) {
                break;
            }
        }
        // cancel(false) does not interrupt work that is already running. Clearing the field
        // afterwards means a second call finds null and skips this step.
        Future zoomFuture = (FutureChain) zoomControl.mZoomImpl;
        if (zoomFuture != null) {
            zoomFuture.cancel(false);
            zoomControl.mZoomImpl = null;
        }
        CardView$1 cardView$1 = camera2CameraImpl.mObservableState;
        // Removal happens under the map's lock. An observer that was never added, or was already
        // removed, gives null and nothing more happens; otherwise it is marked inactive at once
        // and the rest of the work is posted to the main thread.
        synchronized ((HashMap) cardView$1.this$0) {
            LiveDataObservable$LiveDataObserverAdapter liveDataObservable$LiveDataObserverAdapter =
                    (LiveDataObservable$LiveDataObserverAdapter) ((HashMap) cardView$1.this$0).remove(zoomControl);
            if (liveDataObservable$LiveDataObserverAdapter != null) {
                liveDataObservable$LiveDataObserverAdapter.mActive.set(false);
                TuplesKt.mainThreadExecutor().execute(
                        new Worker$2(cardView$1, liveDataObservable$LiveDataObserverAdapter, 2,
                                false));
            }
        }
    }

    /**
     * Copies new transformation info into the view's PreviewTransformation and then redraws. Lens
     * facing 0 is treated as the front camera, which sets mIsFrontCamera.
     */
    public void onTransformationInfoUpdate(AutoValue_SurfaceRequest_TransformationInfo autoValue_SurfaceRequest_TransformationInfo) {
        boolean z;
        PreviewView$1 previewView$1 = (PreviewView$1) this.arg0;
        previewView$1.getClass();
        _UtilKt.d("PreviewView", "Preview transformation info updated. " + autoValue_SurfaceRequest_TransformationInfo, null);
        if (((Camera2CameraImpl) this.arg1).mCameraInfoInternal.getLensFacing().intValue() == 0) {
            z = true;
        } else {
            z = false;
        }
        PreviewView previewView = (PreviewView) previewView$1.this$0;
        PreviewTransformation previewTransformation = previewView.mPreviewTransform;
        Size size = ((SurfaceRequest) this.arg2).mResolution;
        previewTransformation.getClass();
        _UtilKt.d("PreviewTransform", "Transformation info set: " + autoValue_SurfaceRequest_TransformationInfo + " " + size + " " + z, null);
        Rect rect = autoValue_SurfaceRequest_TransformationInfo.cropRect;
        // When PreviewOneThirdWiderQuirk is listed, the surface crop rect is narrowed to 0.75 of
        // its width around its centre, with the height unchanged. For example, crop (0,0,1600,900)
        // has centre x 800 and becomes (200,0,1400,900). Only mSurfaceCropRect gets the narrowed
        // rect; mViewportRect keeps the original.
        if (((PreviewOneThirdWiderQuirk) DeviceQuirks.QUIRKS.get(PreviewOneThirdWiderQuirk.class)) != null) {
            RectF rectF = new RectF(rect);
            Matrix matrix = new Matrix();
            matrix.setScale(0.75f, 1.0f, rect.centerX(), rect.centerY());
            matrix.mapRect(rectF);
            rect = new Rect();
            rectF.round(rect);
        }
        previewTransformation.mSurfaceCropRect = rect;
        previewTransformation.mViewportRect = autoValue_SurfaceRequest_TransformationInfo.cropRect;
        previewTransformation.mPreviewRotationDegrees = autoValue_SurfaceRequest_TransformationInfo.rotationDegrees;
        previewTransformation.mTargetRotation = autoValue_SurfaceRequest_TransformationInfo.targetRotation;
        previewTransformation.mResolution = size;
        previewTransformation.mIsFrontCamera = z;
        // All fields are set before redrawPreview, so the redraw uses one consistent set of
        // values.
        previewView.redrawPreview();
    }
}
