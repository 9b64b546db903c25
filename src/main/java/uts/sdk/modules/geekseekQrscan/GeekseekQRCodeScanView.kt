/*
 * A camera view that shows a back-camera preview and reports QR codes, reaching CameraX and ML Kit
 * only through reflection and dynamic proxies. Activation, attachment and size changes all go
 * through updateCameraState, which calls bindCamera; the provider future then calls
 * onCameraProviderReady, which binds a preview and an analysis use case. Frames run on one
 * background thread through analyzeImage into ML Kit, whose task listeners call handleScanSuccess,
 * and that posts onDetect to the main thread. Every bind and every stop bumps scanGeneration, and
 * each callback checks the generation it captured, so late work from an earlier session is
 * dropped. After a detection or an error, detection stays paused until resumeDetection is called.
 */
package uts.sdk.modules.geekseekQrscan

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Each public setter can be called from any thread: off the main looper it posts the same call to
 * the main thread and returns, so view state is only changed on the main thread.
 */
class GeekseekQRCodeScanView(context: Context) : FrameLayout(context) {
    /**
     * The PreviewView is created later and placed inside this child, so ensurePreviewView can
     * clear and fill it without touching the scanner view's own children.
     */
    private val previewContainer = FrameLayout(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }
    /**
     * CameraX calls the analyzer proxy on this single thread, so analyzeImage never runs twice at
     * once; release shuts it down.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while one frame is inside ML Kit; analyzeImage closes any frame that arrives meanwhile,
     * and completion, synchronous failure or stopCamera clears it.
     */
    private val frameBusy = AtomicBoolean(false)
    /**
     * Held from the start of bindCamera until finishBinding, so only one provider request is
     * pending at a time.
     */
    private val bindingInFlight = AtomicBoolean(false)
    /**
     * Set when bindCamera is called during a pending bind whose generation is already stale;
     * finishBinding then starts a fresh bind.
     */
    private val rebindRequested = AtomicBoolean(false)
    /**
     * Generation of the pending bind, or 0 when none is pending; real generations start at 1
     * because scanGeneration is incremented before use.
     */
    private val bindingGeneration = AtomicLong(0)
    private val scanGeneration = AtomicLong(0)
    /**
     * Lazy so the ML Kit client is built on the first analysed frame; closeBarcodeScanner checks
     * isInitialized so it never builds one only to close it.
     */
    private val barcodeScannerDelegate = lazy {
        createBarcodeScanner()
    }

    private var eventListener: GeekseekQRCodeScanListener? = null
    private var previewView: View? = null
    /**
     * Assigned only after a successful bind; stopCamera uses it to unbind.
     */
    private var cameraProvider: Any? = null
    private var analyzerProxy: Any? = null
    /**
     * Wall-clock time in ms of the last reported detection; 0 lets the first detection through.
     */
    private var lastDetectedAt = 0L
    /**
     * Both counters only limit logging to the first few frames and results.
     */
    private var analyzedFrameCount = 0
    private var analysisResultLogCount = 0

    /**
     * Minimum ms between two onDetect calls; setScanIntervalMs never lets it drop below 300.
     */
    private var scanIntervalMs: Long = 900L
    /**
     * While true, frames are closed unread; a detection or dispatched error sets it, while
     * resumeDetection, a successful bind or deactivation clear it.
     */
    private var detectionPaused = false
    private var released = false
    private var scannerActive = false

    /**
     * Set when the preview could not be created; while non-blank, updateCameraState reports it as
     * SCAN_FAILED instead of calling bindCamera.
     */
    private var sdkInitErrorMessage: String? = null
    /**
     * Failure streak state for reportAnalysisFailure; a success, an escalation or a new bind
     * resets the count.
     */
    private var consecutiveAnalysisFailureCount = 0
    private var analysisFailureStreakStartAt = 0L

    private val barcodeScanner: Any
        get() = barcodeScannerDelegate.value

    init {
        logInfo("init context=${context.javaClass.name}")
        addView(previewContainer)
    }

    fun setEventListener(listener: GeekseekQRCodeScanListener?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                setEventListener(listener)
            }
            return
        }
        eventListener = listener
    }

    fun setScannerActive(active: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                setScannerActive(active)
            }
            return
        }
        // After release the flag stays false, so the scanner can't be restarted.
        if (released) {
            return
        }

        // The flag is stored even when detached, so onAttachedToWindow starts the camera later.
        scannerActive = active
        if (!isAttachedToWindow) {
            return
        }

        updateCameraState()
    }

    fun setScanIntervalMs(value: Double) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                setScanIntervalMs(value)
            }
            return
        }
        // The Double is truncated and then clamped, e.g. 250.9 becomes 250 and then 300, while
        // 1200.5 becomes 1200.
        scanIntervalMs = value.toLong().coerceAtLeast(300L)
    }

    fun resumeDetection() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                resumeDetection()
            }
            return
        }

        // Resuming only matters for a running scanner; when inactive the next activation starts
        // unpaused anyway.
        if (released || !scannerActive) {
            return
        }

        logInfo("resume detection requested")
        detectionPaused = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        logInfo("attached previewContainer=${previewContainer.width}x${previewContainer.height}")
        // Starts the camera when the scanner was activated before attachment.
        updateCameraState()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        logInfo("size changed width=$w height=$h oldWidth=$oldw oldHeight=$oldh")
        // bindCamera defers itself while the view has no size, so this is where a deferred bind is
        // retried once layout gives a real size.
        if (w <= 0 || h <= 0) {
            return
        }

        if (scannerActive && !released && isAttachedToWindow) {
            updateCameraState()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops before super so the camera is unbound while the view still counts as attached.
        stopCamera()
        super.onDetachedFromWindow()
    }

    /**
     * Irreversible teardown. The flags go first so any callback still running sees an inactive,
     * released scanner; then the camera is unbound, the ML Kit client closed, the analysis thread
     * shut down and the listener dropped.
     */
    fun release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                release()
            }
            return
        }
        if (released) {
            return
        }

        released = true
        scannerActive = false
        detectionPaused = true
        stopCamera()
        closeBarcodeScanner()
        analysisExecutor.shutdown()
        eventListener = null
    }

    /**
     * Checks run in a fixed order: released, inactive (stop the camera), missing permission,
     * earlier preview failure, and only then bind. The permission is checked here, never
     * requested.
     */
    private fun updateCameraState() {
        if (released) {
            return
        }

        if (!scannerActive) {
            // Cleared so a later activation doesn't start paused by an old detection or error.
            detectionPaused = false
            stopCamera()
            return
        }

        if (!hasCameraPermission()) {
            dispatchError(CAMERA_PERMISSION_DENIED, "camera permission denied")
            return
        }

        if (!sdkInitErrorMessage.isNullOrBlank()) {
            dispatchError(SCAN_FAILED, sdkInitErrorMessage)
            return
        }

        bindCamera()
    }

    private fun bindCamera() {
        // If a bind is already pending and the generation has moved past it (for example after a
        // stopCamera), that bind's result will be thrown away, so a rebind is queued to run once
        // finishBinding releases the guard.
        if (!bindingInFlight.compareAndSet(false, true)) {
            if (scannerActive && !released && isAttachedToWindow) {
                if (scanGeneration.get() != bindingGeneration.get()) {
                    rebindRequested.set(true)
                }
            }
            return
        }

        // Released right away so a later onSizeChanged can try again.
        if (width <= 0 || height <= 0) {
            logInfo("bindCamera deferred viewSize=${width}x${height}")
            bindingInFlight.set(false)
            return
        }

        // CameraX binds use cases to a lifecycle, so a LifecycleOwner is looked for in the context
        // chain.
        val lifecycleOwner = resolveLifecycleOwner(context)
        logInfo(
            "bindCamera lifecycleOwner=${lifecycleOwner?.javaClass?.name ?: "null"} " +
                "attached=$isAttachedToWindow active=$scannerActive"
        )
        if (lifecycleOwner == null) {
            bindingInFlight.set(false)
            dispatchError(SCAN_FAILED, "lifecycle owner unavailable")
            return
        }

        // For example, scanGeneration 4 becomes 5 and bindingGeneration 5; if stopCamera then
        // raises scanGeneration to 6 before the provider is ready, onCameraProviderReady(5)
        // returns early and finishBinding(5) still releases the guard.
        val currentGeneration = scanGeneration.incrementAndGet()
        bindingGeneration.set(currentGeneration)

        try {
            ensurePreviewView()
            val providerFuture = getCameraProviderFuture()
            // The provider future's addListener is given the main executor, so
            // onCameraProviderReady runs on the main thread.
            providerFuture.javaClass
                .getMethod("addListener", Runnable::class.java, java.util.concurrent.Executor::class.java)
                .invoke(
                    providerFuture,
                    Runnable {
                        onCameraProviderReady(providerFuture, lifecycleOwner, currentGeneration)
                    },
                    ContextCompat.getMainExecutor(context)
                )
            // The guard stays held here; onCameraProviderReady releases it through finishBinding.
            return
        } catch (error: Throwable) {
            // A failure before the listener was registered must release the guard itself, or
            // bindCamera would stay blocked.
            finishBinding(currentGeneration)
            dispatchError(SCAN_FAILED, buildErrorMessage(error, "camera bind failed"), currentGeneration)
        }
    }

    private fun onCameraProviderReady(providerFuture: Any, lifecycleOwner: Any, generation: Long) {
        try {
            if (!isCurrentScanGeneration(generation)) {
                return
            }

            // The future has completed by now, so get() does not block; a provider failure is
            // thrown and reported by the catch.
            val provider = providerFuture.javaClass.getMethod("get").invoke(providerFuture)
                ?: throw IllegalStateException("camera provider unavailable")
            bindCameraUseCases(provider, lifecycleOwner, generation)
            // If the generation moved on while use cases were being bound, the new binding is
            // undone rather than kept for a session that was stopped.
            if (!isCurrentScanGeneration(generation)) {
                provider.javaClass.getMethod("unbindAll").invoke(provider)
                return
            }

            cameraProvider = provider
            detectionPaused = false
            // A new session starts with a clean failure streak.
            consecutiveAnalysisFailureCount = 0
            logInfo("camera bind success provider=${provider.javaClass.name}")
        } catch (error: Throwable) {
            logWarn("camera bind failed message=${buildErrorMessage(error, "camera bind failed")}")
            dispatchError(SCAN_FAILED, buildErrorMessage(error, "camera bind failed"), generation)
        } finally {
            // Runs on every path, early returns included, so the bind guard is never left held.
            finishBinding(generation)
        }
    }

    private fun finishBinding(generation: Long) {
        // Only the bind that owns the guard may release it; a second call for the same generation
        // finds 0 and does nothing.
        if (!bindingGeneration.compareAndSet(generation, 0)) {
            return
        }

        bindingInFlight.set(false)
        // The flag is consumed even when the other conditions fail, so a stale request can't
        // trigger a bind later.
        if (rebindRequested.compareAndSet(true, false) &&
            scannerActive &&
            !released &&
            isAttachedToWindow
        ) {
            // Posted so the new bind starts after the current call returns; the conditions are
            // checked again when it runs.
            post {
                if (scannerActive && !released && isAttachedToWindow) {
                    bindCamera()
                }
            }
        }
    }

    /**
     * The PreviewView is created once and reused by every later bind. On failure the message is
     * kept in sdkInitErrorMessage and rethrown, so bindCamera's catch reports it.
     */
    private fun ensurePreviewView() {
        if (previewView != null) {
            return
        }

        try {
            val createdPreview = createPreviewView(context)
            previewContainer.removeAllViews()
            previewContainer.addView(createdPreview)
            previewView = createdPreview
            sdkInitErrorMessage = null
        } catch (error: Throwable) {
            val message = buildErrorMessage(error, "camera preview init failed")
            sdkInitErrorMessage = message
            throw IllegalStateException(message, error)
        }
    }

    /**
     * Needs ensurePreviewView to have run first. unbindAll drops the previous session's use cases
     * before the new preview and analysis pair is bound to the back camera.
     */
    private fun bindCameraUseCases(provider: Any, lifecycleOwner: Any, generation: Long) {
        val preview: Any = createPreviewUseCase()
        val analysis: Any = createImageAnalysisUseCase(generation)
        val cameraSelectorClass = loadSdkClass("androidx.camera.core.CameraSelector")
        val lifecycleOwnerClass = loadSdkClass("androidx.lifecycle.LifecycleOwner")
        val cameraSelector = cameraSelectorClass.getField("DEFAULT_BACK_CAMERA").get(null)
        // bindToLifecycle takes UseCase varargs, which reflection sees as one UseCase[] parameter,
        // so the array is built with that element type.
        val useCasesArray = java.lang.reflect.Array.newInstance(
            loadSdkClass("androidx.camera.core.UseCase"),
            2
        )
        java.lang.reflect.Array.set(useCasesArray, 0, preview)
        java.lang.reflect.Array.set(useCasesArray, 1, analysis)

        provider.javaClass.getMethod("unbindAll").invoke(provider)
        provider.javaClass
            .getMethod(
                "bindToLifecycle",
                lifecycleOwnerClass,
                cameraSelectorClass,
                useCasesArray.javaClass
            )
            .invoke(provider, lifecycleOwner, cameraSelector, useCasesArray)
    }

    /**
     * Builds a CameraX PreviewView in COMPATIBLE mode with FILL_CENTER scaling, so the preview
     * fills the view and is cropped where aspect ratios differ.
     */
    private fun createPreviewView(targetContext: Context): View {
        val previewViewClass = loadSdkClass("androidx.camera.view.PreviewView")
        val instance = previewViewClass.getConstructor(Context::class.java).newInstance(targetContext)
        val createdPreview = instance as? View
            ?: throw IllegalStateException("PreviewView is not a View")
        val implementationModeClass = loadSdkClass("androidx.camera.view.PreviewView\$ImplementationMode")
        val scaleTypeClass = loadSdkClass("androidx.camera.view.PreviewView\$ScaleType")
        previewViewClass.getMethod("setImplementationMode", implementationModeClass)
            .invoke(createdPreview, implementationModeClass.getField("COMPATIBLE").get(null))
        previewViewClass.getMethod("setScaleType", scaleTypeClass)
            .invoke(createdPreview, scaleTypeClass.getField("FILL_CENTER").get(null))
        createdPreview.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        return createdPreview
    }

    /**
     * The preview use case draws into the PreviewView's surface provider, so this throws if
     * ensurePreviewView has not set previewView.
     */
    private fun createPreviewUseCase(): Any {
        val currentPreviewView = previewView ?: throw IllegalStateException("preview view unavailable")
        val previewBuilderClass = loadSdkClass("androidx.camera.core.Preview\$Builder")
        val surfaceProviderClass = loadSdkClass("androidx.camera.core.Preview\$SurfaceProvider")
        val builder = previewBuilderClass.getConstructor().newInstance()
        val preview = builder.javaClass.getMethod("build").invoke(builder)
            ?: throw IllegalStateException("preview use case unavailable")
        val surfaceProvider = currentPreviewView.javaClass.getMethod("getSurfaceProvider").invoke(currentPreviewView)
            ?: throw IllegalStateException("preview surface provider unavailable")
        preview.javaClass.getMethod("setSurfaceProvider", surfaceProviderClass)
            .invoke(preview, surfaceProvider)
        return preview
    }

    /**
     * With KEEP_ONLY_LATEST, CameraX replaces frames that wait while the analyzer is busy instead
     * of queuing them; 1280x720 is only a target resolution.
     */
    private fun createImageAnalysisUseCase(generation: Long): Any {
        val imageAnalysisClass = loadSdkClass("androidx.camera.core.ImageAnalysis")
        val imageAnalysisBuilderClass = loadSdkClass("androidx.camera.core.ImageAnalysis\$Builder")
        val analyzerClass = loadSdkClass("androidx.camera.core.ImageAnalysis\$Analyzer")
        val builder = imageAnalysisBuilderClass.getConstructor().newInstance()
        imageAnalysisBuilderClass.getMethod("setBackpressureStrategy", Int::class.javaPrimitiveType)
            .invoke(
                builder,
                imageAnalysisClass.getField("STRATEGY_KEEP_ONLY_LATEST").getInt(null)
            )
        imageAnalysisBuilderClass.getMethod("setTargetResolution", Size::class.java)
            .invoke(builder, Size(1280, 720))
        val imageAnalysis = imageAnalysisBuilderClass.getMethod("build").invoke(builder)
            ?: throw IllegalStateException("image analysis unavailable")
        // The analyzer is a dynamic proxy that captures this bind's generation, so frames from an
        // older binding are recognised as stale in analyzeImage and closed.
        analyzerProxy = Proxy.newProxyInstance(
            analyzerClass.classLoader,
            arrayOf(analyzerClass),
            object : InvocationHandler {
                override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
                    // Only analyze is forwarded; any other method reaching the handler gets null
                    // back.
                    if (method.name == "analyze") {
                        analyzeImage(args?.getOrNull(0), generation)
                    }
                    return null
                }
            }
        )

        imageAnalysis.javaClass
            .getMethod("setAnalyzer", java.util.concurrent.Executor::class.java, analyzerClass)
            .invoke(imageAnalysis, analysisExecutor, analyzerProxy)

        logInfo("image analysis use case ready")
        return imageAnalysis
    }

    /**
     * ProcessCameraProvider.getInstance returns a future, not the provider; bindCamera waits on it
     * through addListener.
     */
    private fun getCameraProviderFuture(): Any {
        val providerClass = loadSdkClass("androidx.camera.lifecycle.ProcessCameraProvider")
        return providerClass.getMethod("getInstance", Context::class.java)
            .invoke(null, context)
            ?: throw IllegalStateException("camera provider future unavailable")
    }

    /**
     * The options limit detection to QR codes; the empty IntArray fills the varargs parameter of
     * setBarcodeFormats with no extra formats.
     */
    private fun createBarcodeScanner(): Any {
        val optionsBuilderClass = loadSdkClass("com.google.mlkit.vision.barcode.BarcodeScannerOptions\$Builder")
        val barcodeClass = loadSdkClass("com.google.mlkit.vision.barcode.common.Barcode")
        val barcodeScanningClass = loadSdkClass("com.google.mlkit.vision.barcode.BarcodeScanning")
        val builder = optionsBuilderClass.getConstructor().newInstance()
        optionsBuilderClass.getMethod(
            "setBarcodeFormats",
            Int::class.javaPrimitiveType,
            IntArray::class.java
        ).invoke(
            builder,
            barcodeClass.getField("FORMAT_QR_CODE").getInt(null),
            IntArray(0)
        )
        val options = optionsBuilderClass.getMethod("build").invoke(builder)
            ?: throw IllegalStateException("barcode scanner options unavailable")
        return barcodeScanningClass.getMethod("getClient", options.javaClass).invoke(null, options)
            ?: throw IllegalStateException("barcode scanner unavailable")
    }

    private fun closeBarcodeScanner() {
        if (!barcodeScannerDelegate.isInitialized()) {
            return
        }
        // Failures while closing are swallowed, because release must go on to shut down the
        // executor.
        runCatching {
            barcodeScanner.javaClass.getMethod("close").invoke(barcodeScanner)
        }
    }

    private fun stopCamera() {
        // Bumped first so every callback still carrying the old generation fails
        // isCurrentScanGeneration from here on.
        scanGeneration.incrementAndGet()
        // A queued rebind is kept only while the scanner is active, not released and attached.
        if (!scannerActive || released || !isAttachedToWindow) {
            rebindRequested.set(false)
        }

        runCatching {
            val provider = cameraProvider ?: return@runCatching
            provider.javaClass.getMethod("unbindAll").invoke(provider)
        }
        cameraProvider = null
        analyzerProxy = null
        // Cleared so a task left over from the old session can't block the first frame of the next
        // one.
        frameBusy.set(false)
    }

    /**
     * Runs on analysisExecutor. Every path closes the image proxy, either here or in the
     * completion listener, because CameraX doesn't deliver new frames while one stays open.
     */
    private fun analyzeImage(imageProxy: Any?, generation: Long) {
        if (imageProxy == null) {
            return
        }

        if (!isCurrentScanGeneration(generation) || detectionPaused) {
            closeImageProxy(imageProxy)
            return
        }

        // Only one frame is in ML Kit at a time; the rest are closed unread.
        if (!frameBusy.compareAndSet(false, true)) {
            closeImageProxy(imageProxy)
            return
        }

        analyzedFrameCount += 1
        if (analyzedFrameCount <= 5) {
            logInfo("analyzeImage frame=$analyzedFrameCount")
        }

        val mediaImage = readMediaImage(imageProxy)
        if (mediaImage == null) {
            frameBusy.set(false)
            closeImageProxy(imageProxy)
            if (analyzedFrameCount <= 5) {
                logWarn("analyzeImage mediaImage is null")
            }
            return
        }

        // The rotation is passed to ML Kit so it reads the frame upright; it falls back to 0 when
        // it can't be read.
        val rotationDegrees = readRotationDegrees(imageProxy)
        runCatching {
            val inputImage = createInputImage(mediaImage, rotationDegrees)
            val scanTask = barcodeScanner.javaClass
                .getMethod("process", inputImage.javaClass)
                .invoke(barcodeScanner, inputImage)
                ?: throw IllegalStateException("barcode scan task unavailable")

            attachTaskListeners(scanTask, imageProxy, generation)
        }.onFailure { error ->
            frameBusy.set(false)
            closeImageProxy(imageProxy)
            reportAnalysisFailure(buildErrorMessage(error, "scan failed"), generation)
        }
    }

    // Errors are only dispatched after a sustained streak of failures; single failures are just logged.
    private fun reportAnalysisFailure(message: String, generation: Long) {
        if (!isCurrentScanGeneration(generation)) {
            return
        }

        // Escalation needs at least 30 failures and at least 3000 ms since the first one. For
        // example, 30 failures within 1 s are only logged until the streak reaches 3 s, and 10
        // failures spread over 5 s are never escalated.
        val now = System.currentTimeMillis()
        if (consecutiveAnalysisFailureCount == 0) {
            analysisFailureStreakStartAt = now
        }
        consecutiveAnalysisFailureCount += 1
        val streakDurationMs = now - analysisFailureStreakStartAt
        val shouldEscalate =
            consecutiveAnalysisFailureCount >= ANALYSIS_FAILURE_TOLERANCE &&
                streakDurationMs >= ANALYSIS_FAILURE_MIN_STREAK_MS

        if (!shouldEscalate) {
            // Logs the first five tolerated failures, then every tenth, e.g. counts 1 to 5, 10,
            // 20.
            if (consecutiveAnalysisFailureCount <= 5 || consecutiveAnalysisFailureCount % 10 == 0) {
                logWarn(
                    "analysis failure tolerated count=$consecutiveAnalysisFailureCount " +
                        "streakMs=$streakDurationMs message=$message"
                )
            }
            return
        }

        // Resetting means another full streak is needed before the next error.
        consecutiveAnalysisFailureCount = 0
        dispatchError(SCAN_FAILED, message, generation)
    }

    /**
     * Wraps the camera's android.media.Image with its rotation through InputImage.fromMediaImage.
     */
    private fun createInputImage(mediaImage: Any, rotationDegrees: Int): Any {
        val inputImageClass = loadSdkClass("com.google.mlkit.vision.common.InputImage")
        val mediaImageClass = loadSdkClass("android.media.Image")
        return inputImageClass.getMethod(
            "fromMediaImage",
            mediaImageClass,
            Int::class.javaPrimitiveType
        ).invoke(null, mediaImage, rotationDegrees)
            ?: throw IllegalStateException("input image unavailable")
    }

    /**
     * Three proxies are attached to the ML Kit Task: success reports the barcodes, failure feeds
     * the streak counter, and completion, which fires after either, frees frameBusy and closes the
     * frame. Task listeners added without an executor run on the main thread.
     */
    private fun attachTaskListeners(task: Any, imageProxy: Any, generation: Long) {
        val successListenerClass = loadSdkClass("com.google.android.gms.tasks.OnSuccessListener")
        val failureListenerClass = loadSdkClass("com.google.android.gms.tasks.OnFailureListener")
        val completeListenerClass = loadSdkClass("com.google.android.gms.tasks.OnCompleteListener")

        val onSuccessListener = Proxy.newProxyInstance(
            successListenerClass.classLoader,
            arrayOf(successListenerClass),
            object : InvocationHandler {
                override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
                    if (method.name == "onSuccess") {
                        handleScanSuccess(args?.getOrNull(0), generation)
                    }
                    return null
                }
            }
        )

        val onFailureListener = Proxy.newProxyInstance(
            failureListenerClass.classLoader,
            arrayOf(failureListenerClass),
            object : InvocationHandler {
                override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
                    if (method.name == "onFailure") {
                        val error = args?.getOrNull(0) as? Throwable
                        reportAnalysisFailure(buildErrorMessage(error, "scan failed"), generation)
                    }
                    return null
                }
            }
        )

        val onCompleteListener = Proxy.newProxyInstance(
            completeListenerClass.classLoader,
            arrayOf(completeListenerClass),
            object : InvocationHandler {
                override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
                    if (method.name == "onComplete") {
                        frameBusy.set(false)
                        closeImageProxy(imageProxy)
                    }
                    return null
                }
            }
        )

        task.javaClass.getMethod("addOnSuccessListener", successListenerClass).invoke(task, onSuccessListener)
        task.javaClass.getMethod("addOnFailureListener", failureListenerClass).invoke(task, onFailureListener)
        task.javaClass.getMethod("addOnCompleteListener", completeListenerClass).invoke(task, onCompleteListener)
    }

    private fun handleScanSuccess(result: Any?, generation: Long) {
        if (!isCurrentScanGeneration(generation)) {
            return
        }

        // Any successful scan, even with no barcode found, ends a failure streak.
        consecutiveAnalysisFailureCount = 0
        if (analysisResultLogCount < 5) {
            analysisResultLogCount += 1
            logInfo("scan success callback resultType=${result?.javaClass?.name ?: "null"}")
        }
        // An empty result list becomes an empty string, which is ignored just below.
        val rawValue = extractBarcodeValue(result)
        if (analysisResultLogCount <= 5) {
            logInfo("scan success callback barcodeLength=${rawValue.length}")
        }
        if (rawValue.isBlank()) {
            return
        }

        // For example, with an interval of 900 ms and a last detection at 10000, a result at 10500
        // is dropped because 500 < 900.
        val now = System.currentTimeMillis()
        if (now - lastDetectedAt < scanIntervalMs) {
            return
        }
        if (detectionPaused) {
            return
        }

        lastDetectedAt = now
        // Pausing before the post makes frames after this one be closed unread, so one code is
        // reported once until resumeDetection.
        detectionPaused = true
        post {
            // A stop or release between this post and its run cancels the report.
            if (!isCurrentScanGeneration(generation)) {
                return@post
            }
            eventListener?.onDetect(rawValue)
        }
    }

    /**
     * Returns the first non-blank raw value in result order, trying getRawValue() and then a
     * rawValue field on each item, or "" when nothing matches or the result is null.
     */
    private fun extractBarcodeValue(result: Any?): String {
        if (result is Iterable<*>) {
            result.forEach { item ->
                val rawValue = readNullableString(item, "getRawValue", "rawValue")
                if (!rawValue.isNullOrBlank()) {
                    return rawValue
                }
            }
        }

        if (result is Array<*>) {
            result.forEach { item ->
                val rawValue = readNullableString(item, "getRawValue", "rawValue")
                if (!rawValue.isNullOrBlank()) {
                    return rawValue
                }
            }
        }

        return ""
    }

    /**
     * Returns null when getImage is missing or fails; analyzeImage then closes the frame.
     */
    private fun readMediaImage(imageProxy: Any): Any? {
        return try {
            imageProxy.javaClass.getMethod("getImage").invoke(imageProxy)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Any failure, a null ImageInfo or a non-numeric value gives 0 degrees.
     */
    private fun readRotationDegrees(imageProxy: Any): Int {
        val imageInfo = try {
            imageProxy.javaClass.getMethod("getImageInfo").invoke(imageProxy)
        } catch (_: Throwable) {
            null
        } ?: return 0

        return try {
            val value = imageInfo.javaClass.getMethod("getRotationDegrees").invoke(imageInfo)
            when (value) {
                is Int -> value
                is Number -> value.toInt()
                else -> 0
            }
        } catch (_: Throwable) {
            0
        }
    }

    private fun closeImageProxy(imageProxy: Any) {
        runCatching {
            imageProxy.javaClass.getMethod("close").invoke(imageProxy)
        }
    }

    /**
     * Without an explicit generation the current one is used, so the check then only requires the
     * scanner to be active and not released. A dispatched error also pauses detection until
     * resumeDetection.
     */
    private fun dispatchError(code: String, message: String?, generation: Long? = null) {
        val expectedGeneration = generation ?: scanGeneration.get()
        if (!isCurrentScanGeneration(expectedGeneration)) {
            return
        }
        logWarn("dispatchError code=$code message=$message")

        detectionPaused = true
        post {
            if (!isCurrentScanGeneration(expectedGeneration)) {
                return@post
            }
            eventListener?.onError(code, message ?: "")
        }
    }

    private fun isCurrentScanGeneration(generation: Long): Boolean {
        // A generation is current only while the scanner is active, not released and no stop or
        // new bind has bumped the counter.
        return scannerActive && !released && scanGeneration.get() == generation
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Walks the ContextWrapper chain through baseContext until it finds a LifecycleOwner; a
     * context that is not a wrapper ends the search with null.
     */
    private fun resolveLifecycleOwner(context: Context): Any? {
        val lifecycleOwnerClass = loadSdkClass("androidx.lifecycle.LifecycleOwner")
        var currentContext: Context? = context
        while (currentContext != null) {
            if (lifecycleOwnerClass.isInstance(currentContext)) {
                return currentContext
            }
            currentContext = when (currentContext) {
                is ContextWrapper -> currentContext.baseContext
                else -> null
            }
        }
        return null
    }

    /**
     * Tries the getter first and then a public field; a missing member, a thrown error or a
     * non-String value falls through to the next attempt, and null comes last.
     */
    private fun readNullableString(target: Any?, methodName: String, fieldName: String): String? {
        if (target == null) {
            return null
        }

        runCatching {
            val value = target.javaClass.getMethod(methodName).invoke(target)
            if (value is String) {
                // runCatching is inline, so this return leaves readNullableString itself, not just
                // the lambda.
                return value
            }
        }

        runCatching {
            val value = target.javaClass.getField(fieldName).get(target)
            if (value is String) {
                return value
            }
        }

        return null
    }

    /**
     * Reflection wraps thrown errors in InvocationTargetException, so the deepest cause is used:
     * an IllegalStateException("x") wrapped that way yields "x". With no message it uses the
     * cause's simple class name, and with no error the fallback.
     */
    private fun buildErrorMessage(error: Throwable?, fallback: String): String {
        val rootCause = if (error == null) null else unwrapCause(error)
        return rootCause?.message ?: rootCause?.javaClass?.simpleName ?: fallback
    }

    private fun unwrapCause(error: Throwable): Throwable {
        var current: Throwable = error
        // Stops at a cause that points to itself.
        while (current.cause != null && current.cause != current) {
            current = current.cause!!
        }
        return current
    }

    /**
     * Only ClassNotFoundException becomes an IllegalStateException naming the class; the callers'
     * catch blocks turn it into a SCAN_FAILED message.
     */
    private fun loadSdkClass(className: String): Class<*> {
        return try {
            Class.forName(className)
        } catch (error: ClassNotFoundException) {
            throw IllegalStateException(
                "camera sdk is missing in current custom base: $className",
                error
            )
        }
    }

    private fun logInfo(message: String) {
        Log.i("GeekseekQrscan", "[shell-host][geekseek-qrscan] $message")
    }

    private fun logWarn(message: String) {
        Log.w("GeekseekQrscan", "[shell-host][geekseek-qrscan] $message")
    }

    private companion object {
        /**
         * Both limits must be reached before reportAnalysisFailure dispatches an error.
         */
        const val ANALYSIS_FAILURE_TOLERANCE = 30
        const val ANALYSIS_FAILURE_MIN_STREAK_MS = 3000L
        const val SCAN_FAILED = "SCAN_FAILED"
        const val CAMERA_PERMISSION_DENIED = "CAMERA_PERMISSION_DENIED"
    }
}
